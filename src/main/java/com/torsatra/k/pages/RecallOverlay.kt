/*
 * Shows a full-screen recall overlay while RecallScreen.open is true, fading and sliding it in and
 * out unless system animations are turned off. The content loads the records once, builds a weekly
 * or monthly summary for the anchored period, and draws a shared sky behind three horizontally
 * paged frames: count, categories and notes. Paging state is shared by the drag gesture, the
 * indicator taps and the settle routine: dragPage holds the finger position, glide holds the
 * animated position, and settling chooses which of the two drives page. A status-bar backdrop flag
 * is set when the content enters composition and cleared when it leaves.
 */
package com.torsatra.k.pages

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.slideInVertically
import com.tencent.kuikly.compose.animation.slideOutVertically
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.gestures.awaitEachGesture
import com.tencent.kuikly.compose.foundation.gestures.awaitFirstDown
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Enter fades over 275 ms and rises from a thirtieth of the height over 305 ms; exit is shorter
 * and moves only a fortieth. On API 26+ with animators disabled, the content appears and
 * disappears at once.
 */
@Composable
fun RecallOverlay() {
    // 系统关闭动画时直接显示，不走过渡
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
        if (RecallScreen.open) RecallOverlayContent()
        // Returning here skips AnimatedVisibility entirely, so no enter or exit transition runs.
        return
    }
    AnimatedVisibility(
        RecallScreen.open,
        enter = fadeIn(tween(275, easing = KY_EASE_OUT)) +
            slideInVertically(tween(305, easing = KY_EASE_OUT)) { it / 30 },
        exit = fadeOut(tween(210, easing = KY_EASE_IN)) +
            slideOutVertically(tween(235, easing = KY_EASE_IN)) { it / 40 },
    ) {
        RecallOverlayContent()
    }
}

@Composable
private fun RecallOverlayContent() {
    // Keyed on Unit, so it runs once each time the content enters composition. The setter is read
    // into a local so the same callback is cleared on dispose; if Platform has no setter, both
    // calls do nothing.
    DisposableEffect(Unit) {
        val setRecallStatusBackdrop = Platform.setRecallStatusBackdrop
        setRecallStatusBackdrop?.invoke(true)
        onDispose { setRecallStatusBackdrop?.invoke(false) }
    }
    // Records are read and converted to maps once per opening; closing removes the content from
    // composition, so the next opening reads them again.
    val recs = remember { RecStore.loadRaw().map { it.toMap() } }
    // The opening instant, zone and date are frozen, so crossing midnight while the overlay is
    // open does not move the default period.
    val openedAt = remember { Clock.System.now() }
    val zone = remember { TimeZone.currentSystemDefault() }
    val today = remember { openedAt.toLocalDateTime(zone).date }
    // The requested period is read once; later changes to RecallScreen.period are ignored while
    // the overlay stays open.
    val initialPeriod = remember { RecallScreen.period }
    // A null period starts in weekly mode; only a monthly period starts in monthly mode.
    var monthly by remember { mutableStateOf(initialPeriod?.monthly == true) }
    // The anchor applies only while the toggle matches the requested kind. For example, a monthly
    // request keeps its anchor, but after tapping the weekly choice monthly is false, anchor
    // becomes null, and the summary falls back to today.
    val anchor = initialPeriod?.takeIf { it.monthly == monthly }?.anchor
    val season = remember(anchor) {
        // With an anchor, its date at 12:00 local time in the frozen zone is turned into an
        // instant; without one, the opening instant is used. This is recomputed only when the
        // anchor changes.
        recallSeason(
            anchor?.let { LocalDateTime(it.year, it.monthNumber, it.dayOfMonth, 12, 0).toInstant(zone) } ?: openedAt,
        )
    }
    // Only monthly and anchor are keys, because recs and today never change during one opening.
    val summary = remember(monthly, anchor) { buildRecallSummary(recs, anchor ?: today, monthly) }
    val trace = remember(summary) { recallTrace(summary) }
    // Weekly mode passes no term, so the sky and the count frame get no season.
    val term = if (monthly) season.term else null
    // The palette is chosen in order: the one named term gets its own fixed colors, other monthly
    // views take the season's four colors, and weekly views use fixedInk.
    val ink = when {
        term == "秋分" -> RecallInk(
            Color(0xFF101B2A),
            Color(0xFFEFDBB7),
            Color(0xFFBED3DF),
            Color(0xFF607D96),
        )
        monthly -> RecallInk(
            Color(season.ink),
            Color(season.accent),
            Color(season.second),
            Color(season.glow),
        )
        else -> fixedInk
    }
    // The same animator check as in RecallOverlay, evaluated on each recomposition.
    val reduceMotion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !ValueAnimator.areAnimatorsEnabled()
    val scope = rememberCoroutineScope()
    // Measured width in pixels of the paging box; it stays 0 until the first layout pass.
    val containerWidth = remember { mutableStateOf(0f) }
    // Fractional page position from dragging, kept within 0 to 2.
    val dragPage = remember { mutableStateOf(0f) }
    val selectedPage = remember { mutableStateOf(0) }
    val settling = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    // Holds the running settle so that a new drag can cancel it.
    val settleJob = remember { mutableStateOf<Job?>(null) }
    val glide = remember { Animatable(0f) }
    // While settling, the animated glide value drives the frames; otherwise the drag value does. A
    // value of 1.4 means partway between frame 1 and frame 2.
    val page = if (settling.value) glide.value else dragPage.value
    val width = containerWidth.value
    // Rounded for the indicator and for the reduced-motion sky: 1.4 shows 1 and 1.5 shows 2.
    val displayedPage = page.roundToInt().coerceIn(0, 2)
    // Binds all the paging state, so that drag release and indicator taps both call the same
    // routine with only a target index.
    fun settle(target: Int) =
        recallOverlayContentSettle(glide, reduceMotion, scope, settling, dragPage, settleJob, selectedPage, target)
    Box(
        Modifier
            .fillMaxSize()
            .background(ink.background)
            .tapSwallow {},
        contentAlignment = Alignment.TopStart,
    ) {
        // With reduced motion the sky gets the rounded page and so jumps between pages; the fifth
        // argument is true only when no drag or settle is in progress.
        RecallSky(
            if (reduceMotion) displayedPage.toFloat() else page,
            summary,
            trace,
            ink,
            !dragging.value && !settling.value,
            reduceMotion,
            Modifier.fillMaxSize(),
            term,
        )
        Column(Modifier.fillMaxSize().padding(top = 44.dp, bottom = 24.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 17.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).tapNoIndication { RecallScreen.back() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The arrow is drawn on a 20-unit grid centred in the box: u converts units to
                    // pixels, the shaft runs from -6 to 6, and two strokes meet at the left tip.
                    Canvas(Modifier.size(20.dp)) {
                        val c = center
                        val u = size.width / 20f
                        fun point(x: Float, y: Float) = Offset(c.x + x * u, c.y + y * u)
                        val stroke = u * 1.35f
                        drawLine(paper, point(-6f, 0f), point(6f, 0f), stroke, StrokeCap.Round)
                        drawLine(paper, point(-6f, 0f), point(-1f, -5f), stroke, StrokeCap.Round)
                        drawLine(paper, point(-6f, 0f), point(-1f, 5f), stroke, StrokeCap.Round)
                    }
                }
                Text("回观", fontSize = 21f, color = paper, fontWeight = 500, serif = true, lineHeight = 32f)
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(paper.copy(alpha = 0.055f))
                        .border(0.7.dp, paper.copy(alpha = 0.13f), RoundedCornerShape(22.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each choice uses the requested period's own label only for the matching
                    // kind, and otherwise the default weekly or monthly text.
                    RecallChoice(initialPeriod?.takeIf { !it.monthly }?.label(today) ?: "本周", !monthly, ink) { monthly = false }
                    RecallChoice(initialPeriod?.takeIf { it.monthly }?.label(today) ?: "本月", monthly, ink) { monthly = true }
                }
            }
            Text(
                summary.range,
                Modifier.padding(start = 24.dp, top = 11.dp, bottom = 3.dp),
                fontSize = 10.5f,
                color = paper.copy(alpha = 0.65f),
                letterSpacing = 0.3f,
                lineHeight = 17f,
            )
            // Takes the remaining height. clipToBounds hides neighbouring frames that are
            // translated outside the box.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .onGloballyPositioned { containerWidth.value = it.size.width.toFloat() }
                    .pointerInput(Unit) {
                        // 横向拖动翻页，松手后吸附到最近一页
                        awaitEachGesture {
                            // requireUnconsumed is false, so a drag can begin even if a child has
                            // already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Only the first pointer is followed; the loop ends when that pointer
                            // is released or missing from an event.
                            val pointer = down.id
                            // Read once the drag locks, so the page conversion uses a fixed width
                            // for the whole gesture.
                            var viewportWidth = 0f
                            var horizontal = false
                            var previous = down.position
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == pointer } ?: break
                                if (!change.pressed) break
                                // delta is the movement since the last event, used to update the
                                // page; moved is the total since down, used for the lock test.
                                val delta = change.position - previous
                                previous = change.position
                                val moved = previous - down.position
                                // The drag locks horizontally once total x travel passes touch
                                // slop and exceeds y travel. With a slop of 8 px, (10, 4) locks
                                // and (10, 12) does not. The test repeats on every event, so a
                                // move that starts vertically can still lock later, and once
                                // locked it stays locked.
                                if (
                                    !horizontal &&
                                    abs(moved.x) > viewConfiguration.touchSlop &&
                                    abs(moved.x) > abs(moved.y)
                                ) {
                                    horizontal = true
                                    dragging.value = true
                                    // Locking cancels any settle. If glide was mid-animation,
                                    // dragPage takes its current value, so the frames continue
                                    // from where they are and do not jump back to the old drag
                                    // position.
                                    settleJob.value?.cancel()
                                    settleJob.value = null
                                    if (settling.value) dragPage.value = glide.value
                                    settling.value = false
                                }
                                if (horizontal) {
                                    if (viewportWidth <= 0f) viewportWidth = containerWidth.value
                                    // Pixels become pages: with a width of 360 px, moving 90 px
                                    // left adds 0.25 page. coerceAtLeast(1f) avoids dividing by
                                    // zero before layout, and the clamp stops overscroll past the
                                    // first or last frame.
                                    dragPage.value =
                                        (dragPage.value - delta.x / viewportWidth.coerceAtLeast(1f)).coerceIn(0f, 2f)
                                    // Changes are consumed only after the lock, so vertical
                                    // movement before it is left for children.
                                    change.consume()
                                }
                            }
                            // Taps and gestures that never locked do not change dragging and do
                            // not settle.
                            if (horizontal) {
                                dragging.value = false
                                // Release snaps to the nearest page, so letting go at 0.6 settles
                                // on frame 1.
                                settle(dragPage.value.roundToInt())
                            }
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The three frames are stacked and each is shifted by (index - page) × width. At
                // page 0.5 with a width of 360 px, frame 0 sits at -180 px and frame 1 at 180 px.
                repeat(3) { index ->
                    Box(
                        Modifier.fillMaxSize().graphicsLayer {
                            translationX = (index - page) * width
                            // Before the width is known, every frame would have translation 0 and
                            // overlap, so only frame 0 is shown.
                            alpha = if (width > 0f || index == 0) 1f else 0f
                        },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        when (index) {
                            // The count frame gets the season only in monthly mode.
                            0 -> RecallCountFrame(summary, ink, if (monthly) season else null)
                            1 -> RecallCategoryFrame(summary, ink)
                            else -> RecallNotesFrame(summary, ink)
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each name is a tab that settles on its index. The active one has a 22 dp accent
                // bar instead of a 5 dp dot, and it follows displayedPage, so it changes during a
                // drag once the rounded page changes.
                recallFrameNames.forEachIndexed { index, name ->
                    Column(
                        Modifier.weight(1f).height(44.dp).tapNoIndication { settle(index) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Box(
                            Modifier
                                .width(if (displayedPage == index) 22.dp else 5.dp)
                                .height(2.dp)
                                .background(if (displayedPage == index) ink.accent else ink.second.copy(alpha = 0.45f)),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            name,
                            fontSize = 11f,
                            color = paper.copy(alpha = if (displayedPage == index) 1f else 0.66f),
                            lineHeight = 17f,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Palette for weekly views, given in the same order as the season colors.
 */
private val fixedInk = RecallInk(
    Color(0xFF101923),
    Color(0xFFF1D7A8),
    Color(0xFF9DB6C9),
    Color(0xFF3D617D),
)
/**
 * The order must match the frame indices 0 to 2 in the paging box and the 0 to 2 page clamp.
 */
private val recallFrameNames = listOf("卦数", "事类", "实际情况")
/**
 * Foreground color for titles, labels and the back arrow throughout these frames.
 */
internal val paper = Color(0xFFF4F1E8)

@Composable
private fun RecallChoice(label: String, selected: Boolean, ink: RecallInk, onClick: () -> Unit) {
    Box(
        Modifier
            .width(54.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) ink.accent.copy(alpha = 0.16f) else Color.Transparent)
            .tapNoIndication(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 11.5f,
            color = if (selected) ink.accent else paper.copy(alpha = 0.7f),
            lineHeight = 18f,
        )
    }
}

@Composable
private fun RecallCountFrame(summary: RecallSummary, ink: RecallInk, season: RecallSeason?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.align(Alignment.TopStart).padding(start = 25.dp, top = 38.dp)) {
            Text("壹  ·  卦数", fontSize = 11f, color = ink.second, letterSpacing = 2f, lineHeight = 18f)
            Spacer(Modifier.height(7.dp))
            Text(season?.term ?: "本周", fontSize = 28f, color = paper, fontWeight = 500, serif = true, lineHeight = 39f)
            season?.let { Text(it.tagline, fontSize = 12f, color = ink.second.copy(alpha = 0.86f), lineHeight = 20f) }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(summary.total.toString(), fontSize = 70f, color = ink.accent, serif = true, lineHeight = 83f)
                Text(
                    "则",
                    Modifier.padding(start = 7.dp, bottom = 13.dp),
                    fontSize = 14f,
                    color = paper,
                    lineHeight = 22f,
                )
            }
        }
        Text(
            if (summary.total == 0) "这段时间还没有卦例。" else "按起卦日呈现 · 亮点为卦例",
            Modifier.align(Alignment.BottomStart).padding(start = 26.dp, bottom = 26.dp),
            fontSize = 11f,
            color = paper.copy(alpha = 0.76f),
            lineHeight = 18f,
        )
    }
}

@Composable
private fun RecallCategoryFrame(summary: RecallSummary, ink: RecallInk) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(0.57f)
                .fillMaxHeight(0.69f)
                .padding(start = 7.dp, end = 23.dp),
        ) {
            Text("贰  ·  所问", fontSize = 11f, color = ink.second, letterSpacing = 2f, lineHeight = 18f)
            Text("事类", fontSize = 33f, color = paper, fontWeight = 500, serif = true, lineHeight = 48f)
            Spacer(Modifier.height(9.dp))
            if (summary.categories.isEmpty()) {
                Text("这段时间没有事类记录。", fontSize = 12f, color = paper.copy(alpha = 0.78f), lineHeight = 21f)
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    for (category in summary.categories) {
                        item(key = category.label) {
                            with(RecallCategoryItem(category, ink)) { Content() }
                        }
                    }
                }
            }
        }
        Text(
            if (summary.categories.size > 9) "低频事类仅在点图合并" else "同类卦例，聚为一簇",
            Modifier.align(Alignment.BottomStart).padding(start = 25.dp, bottom = 25.dp),
            fontSize = 10.5f,
            color = paper.copy(alpha = 0.72f),
            lineHeight = 17f,
        )
    }
}

@Composable
private fun RecallNotesFrame(summary: RecallSummary, ink: RecallInk) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Text(
            "叁  ·  后来",
            Modifier.align(Alignment.TopEnd).padding(top = 35.dp, end = 25.dp),
            fontSize = 11f,
            color = ink.second,
            letterSpacing = 2f,
            lineHeight = 18f,
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 25.dp, vertical = 23.dp),
        ) {
            Text("实际情况", fontSize = 32f, color = paper, fontWeight = 500, serif = true, lineHeight = 47f)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                RecallLedger(summary.noted, "已记", ink.accent, Modifier.weight(1f))
                RecallLedger(summary.total - summary.noted, "未记", ink.second, Modifier.weight(1f))
            }
            Spacer(Modifier.height(5.dp))
            Text(
                if (summary.total == 0) "这段时间还没有卦例。" else "只统计是否填写，不判断是否应验。",
                fontSize = 11f,
                color = paper.copy(alpha = 0.77f),
                lineHeight = 18f,
            )
        }
    }
}

@Composable
private fun RecallLedger(count: Int, label: String, color: Color, modifier: Modifier) {
    Column(modifier) {
        Text(count.toString(), fontSize = 42f, color = color, serif = true, lineHeight = 52f)
        Text(label, fontSize = 12f, color = paper, lineHeight = 21f)
    }
}
