package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// --- Settings parts -------------------------------------------------------

val SET_PAGES = listOf(
    SetPage("llm", "大模型"),
    SetPage("skin", "外观"),
    SetPage("data", "数据"),
    SetPage("about", "关于"),
    SetPage("faq", "常见问题"),
    SetPage("note", "说明"),
)

// The settings sheet. It slides up from the bottom when opened and back down when
// closed; it holds a title strip, the six-tab bar and a swipeable page body.
@Composable
fun SettingsOverlay() {
    // `mounted` keeps the sheet composed until the closing slide has finished.
    var mounted by remember { mutableStateOf(false) }
    val progress = remember { Animatable(0f) }        // 0 = closed (hidden below), 1 = open
    val open = Session.settingsOpen
    LaunchedEffect(open) {
        if (Session.settingsOpen) {
            mounted = true
            // `mounted` is set before the slide so the sheet is composed, fully below the screen,
            // while it rises. A close during the slide restarts this effect from the current
            // progress.
            progress.animateTo(1f, tween(280, easing = KY_EASE_OUT))
        } else if (mounted) {
            progress.animateTo(0f, tween(200, easing = KY_EASE_IN))
            // `mounted` clears only after the slide finishes. Reopening mid-close cancels this
            // effect, so `mounted` stays true.
            mounted = false
        } else {
            // Reached on the first composition with the sheet closed, or on a close once the sheet
            // is gone; it only resets the shared swipe flag.
            Session.settingsSwiping = false
        }
    }
    // The effect above stays composed while unmounted, so a later open can mount the sheet again.
    if (!mounted) return
    val density = LocalDensity.current
    val hidePx = with(density) { 2412.dp.toPx() }     // offset that pushes the sheet below the screen
    // Pixels per dp, to turn the underline's pixel width back into dp.
    val pxPerDp = with(density) { 1.dp.toPx() }

    println("XLRDBG SettingsOverlay compose tab=${Session.settingsTab}")
    val settingsTab = Session.settingsTab
    var tabX by remember { mutableStateOf(0f) }
    // Measured width of the selected tab label.
    var tabW by remember { mutableStateOf(0f) }
    // Underline position and width, both in pixels.
    val barX = remember { Animatable(0f) }
    val barW = remember { Animatable(0f) }
    // True from finger-down until the release glide has ended.
    var swiping by remember { mutableStateOf(false) }
    // Mirrors the local flag into Session so code outside this sheet can see a swipe in progress.
    LaunchedEffect(swiping) { Session.settingsSwiping = swiping }
    // Fade/slide-in progress of the active page, 0 -> 1 on each tab change.
    val cp = remember { Animatable(1f) }
    // Set when the tab change came from a swipe, so the fade-in is skipped.
    var fromSwipe by remember { mutableStateOf(false) }
    // A tab change not made by swiping fades the new page in; a swiped one shows at once.
    LaunchedEffect(settingsTab) {
        // Swipe-driven change: the page is already in place, so snap instead of fading. `swiping`
        // is cleared here rather than in the glide, keeping the body opaque until the new tab is
        // composed.
        if (fromSwipe) {
            fromSwipe = false
            cp.snapTo(1f)
            swiping = false
            return@LaunchedEffect
        }
        cp.snapTo(0f)
        cp.animateTo(1f, tween(240, easing = KY_EASE_OUT))
    }
    // Live horizontal drag offset of the body, and the body's measured width.
    var swDx by remember { mutableStateOf(0f) }
    var contentW by remember { mutableStateOf(0f) }
    // Keys of the tabs left/right of the active one, composed beside it for swiping.
    var warmL by remember { mutableStateOf<String?>(null) }
    var warmR by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var glideJob by remember { mutableStateOf<Job?>(null) }
    var lastMs by remember { mutableStateOf(0L) }
    var swipeVel by remember { mutableStateOf(0f) }
    // The neighbours are set up after a short delay past each tab change.
    LaunchedEffect(settingsTab) {
        // For 340 ms after a tab change the neighbours still belong to the previous tab. Example:
        // "data" (index 2) gives "skin" and "about"; at index 0, getOrNull(-1) gives null.
        delay(340L)
        val i = SET_PAGES.indexOfFirst { it.k == settingsTab }
        warmL = SET_PAGES.getOrNull(i - 1)?.k
        warmR = SET_PAGES.getOrNull(i + 1)?.k
    }

    // Animates swDx from `from` to `target`, cancelling any running glide, then runs `then`.
    fun glideTo(from: Float, target: Float, dur: Int, then: suspend () -> Unit) {
        // Only one glide may write swDx at a time; the previous one is cancelled first.
        glideJob?.cancel()
        glideJob = scope.launch {
            swDx = from
            val anim = Animatable(from)
            anim.animateTo(target, tween(dur, easing = KY_EASE_OUT)) {
                swDx = value
            }
            // A cancelled glide throws out of animateTo, so these lines and `then` only run when
            // the glide completes.
            swDx = target
            then()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
            // Slide up from the bottom: 0 = fully hidden below, 1 = in place.
            .graphicsLayer {
                // Example: at progress 0.5 the sheet is pushed down by half of hidePx.
                translationY = hidePx * (1f - progress.value)
            }
            .background(KY_BG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title strip.
        Spacer(Modifier.height(46.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back pill: closes the sheet.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .glassMaterial(RoundedCornerShape(999.dp), control = true).tapNoIndication { Session.settingsOpen = false }
                    .padding(horizontal = 13.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("← 返回", fontSize = 13f, color = KY_INK, lineHeight = 18f)
            }
            Spacer(Modifier.width(14.dp))
            Text("设置", fontSize = 15f, color = KY_INK, fontWeight = 600, letterSpacing = 1.5f, lineHeight = 22f)
            Spacer(Modifier.weight(1f))
            // Shows "0.1" when Platform.version is null.
            Text("v${Platform.version ?: "0.1"}", fontSize = 11f, color = KY_DIM2, letterSpacing = 0.66f,
                lineHeight = 18f)
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))

        // Tab bar: the active tab is drawn brighter and bolder, with a sliding underline.
        Column(
            modifier = Modifier.fillMaxWidth().glassMaterial(RoundedCornerShape(0.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            var rowW by remember { mutableStateOf(0f) }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .onGloballyPositioned { rowW = it.size.width.toFloat() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SET_PAGES.forEach { p ->
                    val on = p.k == settingsTab
                    Box(
                        modifier = Modifier.weight(1f).height(42.dp)
                            .tapNoIndication { if (!on) Session.settingsTab = p.k },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            p.n,
                            modifier = Modifier.onGloballyPositioned {
                                // measure the selected tab's width; the underline uses it
                                if (p.k == settingsTab) tabW = it.size.width.toFloat()
                            },
                            fontSize = 13f, color = if (on) KY_INK else KY_DIM2,
                            fontWeight = if (on) 500 else 400, lineHeight = 20f,
                        )
                    }
                }
            }
            // A tab key not in SET_PAGES puts the underline under the first tab.
            val tabIdx = SET_PAGES.indexOfFirst { it.k == settingsTab }.coerceAtLeast(0)
            // Move the underline under the selected tab, centred in its cell and sized
            // to the tab's measured width.
            LaunchedEffect(tabIdx, rowW, tabW) {
                // Waits until both widths are measured, so the underline does not animate toward
                // zero.
                if (rowW > 0f && tabW > 0f) {
                    val seg = rowW / SET_PAGES.size
                    // Centres the underline in the tab's cell. Example: rowW 1080 gives seg 180;
                    // tab 2 with tabW 60 gives tx = 360 + 60 = 420.
                    val tx = tabIdx * seg + (seg - tabW) / 2f
                    // Width animates in a child coroutine alongside the position; a restart of
                    // this effect cancels both.
                    launch { barW.animateTo(tabW, tween(190, easing = KY_EASE_OUT)) }
                    barX.animateTo(tx, tween(190, easing = KY_EASE_OUT))
                }
            }
            Box(
                modifier = Modifier
                    .height(2.dp).width((barW.value / pxPerDp).dp)
                    .graphicsLayer {
                        translationX = barX.value
                    }
                    .background(KY_ACCENT),
            )
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        // Body: drag sideways to switch tabs. `clipToBounds` keeps the neighbour
        // pages from painting outside the body while they slide.
        Box(
            modifier = Modifier.fillMaxSize().clipToBounds()
                .onGloballyPositioned { contentW = it.size.width.toFloat() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Neighbour pages, offset by one page width.
            warmL?.let { page ->
                key(page) {
                    // At swDx 0 this page sits exactly one width to the left, clipped out of view.
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { translationX = swDx - contentW },
                        contentAlignment = Alignment.TopStart,
                    ) { SetPageBody(page) }
                }
            }
            warmR?.let { page ->
                key(page) {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { translationX = swDx + contentW },
                        contentAlignment = Alignment.TopStart,
                    ) { SetPageBody(page) }
                }
            }
            // Active page: fades and slides in by 36px on a tab change; fully opaque while swiping.
            Box(
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer {
                        // While swiping, alpha is pinned to 1 so an unfinished fade-in does not
                        // show during the drag.
                        alpha = if (swiping) 1f else cp.value
                        // The 36 is in pixels. At cp 0 the page sits 36px right; at cp 1 only the
                        // drag offset applies.
                        translationX = swDx + (1f - cp.value) * 36f
                    }
                    .pointerInput(settingsTab, contentW) {
                        // The gesture block is keyed on settingsTab and contentW, so it restarts
                        // and its callbacks read the current tab and width.
                        detectHorizontalDragGestures(
                            onDragStart = { _ ->
                                glideJob?.cancel()
                                lastMs = 0L
                                swipeVel = 0f
                                swiping = true
                            },
                            onDragEnd = {
                                // switch when dragged past 15% of the width, or flung fast enough
                                val thr = contentW * 0.15f
                                val fast = abs(swipeVel) > 900f && abs(swDx) > 10f
                                if (contentW > 0f && (abs(swDx) > thr || fast)) {
                                    // Dragging left (negative swDx) moves to the next tab,
                                    // dragging right to the previous one.
                                    val dir = if (swDx < 0f) 1 else -1
                                    val cur = SET_PAGES.indexOfFirst { it.k == settingsTab }
                                    val to = cur + dir
                                    if (to >= 0 && to < SET_PAGES.size) {
                                        // Glides the page a full width away, e.g. dir 1 ends at
                                        // -contentW with the right neighbour at 0. `fromSwipe` is
                                        // set before the tab change so the tab effect skips the
                                        // fade. Resetting swDx to 0 puts the new active page where
                                        // the neighbour was. `swiping` stays true until that
                                        // effect clears it.
                                        glideTo(swDx, -dir * contentW, 200) {
                                            fromSwipe = true
                                            Session.settingsTab = SET_PAGES[to].k
                                            swDx = 0f
                                        }
                                    } else {
                                        glideTo(swDx, 0f, 220) { swiping = false }
                                    }
                                } else {
                                    glideTo(swDx, 0f, 220) { swiping = false }
                                }
                            },
                            onDragCancel = {
                                glideTo(swDx, 0f, 220) { swiping = false }
                            },
                            onHorizontalDrag = { change, dx ->
                                // smoothed drag velocity in px/s
                                val now = change.uptimeMillis
                                if (lastMs > 0L && now > lastMs) {
                                    // Exponential smoothing, 60% old and 40% new sample. Example:
                                    // 12px in 8ms samples 1500 px/s; starting from 0 the velocity
                                    // becomes 600.
                                    swipeVel = swipeVel * 0.6f + (1000f * dx / (now - lastMs)) * 0.4f
                                }
                                lastMs = now
                                if (contentW > 0f) {
                                    var next = swDx + dx
                                    val cur = SET_PAGES.indexOfFirst { it.k == settingsTab }
                                    // An index of -1 for an unknown tab also counts as the start.
                                    val atStart = cur <= 0 && next > 0f
                                    val atEnd = cur >= SET_PAGES.size - 1 && next < 0f
                                    if (atStart || atEnd) {
                                        // rubber band past the edge: soft asymptote
                                        val span = contentW * 0.18f
                                        val sign = if (next < 0f) -1f else 1f
                                        // Rubber band past the first or last tab: the result
                                        // approaches `span` but always stays below it. With
                                        // contentW 1000, span is 180; a raw offset of 396 (span *
                                        // 2.2) gives 180 * (1 - 1/2) = 90.
                                        next = sign * span * (1f - 1f / (abs(next) / (span * 2.2f) + 1f))
                                    }
                                    swDx = next
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Each tab gets its own keyed composition, so state remembered by one page is not
                // reused for another.
                key(settingsTab) {
                    SetPageBody(settingsTab)
                }
            }
        }
    }
}

// Renders the settings page for a tab key; unknown keys render nothing.
@Composable
private fun SetPageBody(tab: String) {
    // Keys not listed here compose nothing.
    when (tab) {
        "llm" -> LlmPage()
        "note" -> NotePage()
        "faq" -> FaqPage()
        "data" -> DataPage()
        "skin" -> SkinPage()
        "about" -> AboutPage()
    }
}

// ---- field atoms ----------------------------------------------------------

@Composable
fun SetSecTitle(t: String, top: Int = 4) {
    // Section heading.
    Text(t, fontSize = 12.5f, fontWeight = 500, lineHeight = 20f,
        modifier = Modifier.padding(top = top.dp, bottom = 6.dp))
}

@Composable
fun SetLead(t: String) {
    Text(t, fontSize = 11.5f, color = KY_DIM2, lineHeight = 19f)
    Spacer(Modifier.height(12.dp))
}

@Composable
fun SetHint(t: String) {
    Text(t, fontSize = 11f, color = KY_DIM2, lineHeight = 18f, modifier = Modifier.padding(top = 6.dp))
}

@Composable
fun SetLabel(t: String) {
    Text(t, fontSize = 11.5f, color = KY_DIM2, lineHeight = 18f, modifier = Modifier.padding(bottom = 5.dp))
}

// Single-line field, 42 tall, with a placeholder shown while empty and an optional hint below.
@Composable
fun SetField(value: String, onChange: (String) -> Unit, hint: String = "", placeholder: String = "") {
    Box(
        modifier = Modifier.fillMaxWidth().height(42.dp)
            // Rounded corners, a `veil` tint and a thin outline.
            .clip(RoundedCornerShape(10.dp))
            .background(veil(0.55f))
            .border(Skin.borderW, KY_CARD_LINE, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn in the same box beneath the field, and only while the value is empty.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(placeholder, fontSize = 13f, color = KY_DIM2, lineHeight = 20f,
                maxLines = 1, modifier = Modifier.padding(start = 1.dp))
        }
        BasicTextField(
            value = value, onValueChange = onChange,
            textStyle = TextStyle(color = KY_INK, fontSize = 13.sp, lineHeight = 20.sp),
            singleLine = true, cursorBrush = SolidColor(KY_INK),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (hint.isNotEmpty()) SetHint(hint)
}

// Settings button: scales down slightly while pressed, and its fill and outline alphas
// animate with the pressed state. Disabled buttons are dimmed and ignore clicks.
@Composable
fun SetBtn(label: String, primary: Boolean = false, enabled: Boolean = true, danger: Boolean = false,
           small: Boolean = false, modifier: Modifier = Modifier, glowBorder: Boolean = false, onClick: () -> Unit) {
    var pressed by remember { mutableStateOf(false) }
    // pressT is the glass tint strength. A disabled button never shows a press, even while
    // `pressed` is set.
    val pressT = if (pressed && enabled) 1f else 0f
    val scale by animateFloatAsState(if (pressed && enabled) 0.965f else 1f,
        tween(130, easing = KY_EASE_OUT))
    val ink = when {
        primary -> KY_ACCENT
        danger -> KY_DANGER
        else -> KY_INK
    }
    // Fill alpha: full for primary, a light tint while pressed, none otherwise.
    val baseA = when {
        !enabled -> 0f
        primary -> 1f
        else -> if (pressed) {
            if (danger) 0.09f else 0.06f
        } else 0f
    }
    val fillA by animateFloatAsState(baseA, tween(150, easing = KY_EASE_OUT))
    // Outline alpha, stronger while pressed.
    val borderA = when {
        // A disabled danger button with glowBorder keeps a clearer outline (0.29) than other
        // disabled buttons (0.06).
        !enabled -> if (glowBorder && danger) 0.29f else 0.06f
        primary -> 0f
        pressed -> if (danger) 0.75f else 0.22f
        else -> if (danger) 0.55f else 0.12f
    }
    val borA by animateFloatAsState(borderA, tween(150, easing = KY_EASE_OUT))
    val shape = RoundedCornerShape(Skin.rPill)
    // Fill and outline keep the ink colour's RGB and take only the animated alphas. fillColor is
    // used only by the danger style.
    val borderColor = Color(ink.red, ink.green, ink.blue, borA)
    val fillColor = Color(ink.red, ink.green, ink.blue, fillA)
    Box(
        modifier = modifier.height(if (small) 30.dp else 34.dp).clip(shape)
            .then(when {
                primary -> Modifier.glassMaterial(shape, pressed = pressT, control = true)
                    .border(1.2.dp, Skin.def.accent.copy(alpha = if (pressed && enabled) 0.85f else 0.55f), shape)
                danger -> Modifier.background(fillColor).border(Skin.borderW, borderColor, shape)
                else -> Modifier.glassMaterial(shape, pressed = pressT, control = true)
            })
            .tapPressable({ pressed = it && enabled }) { if (enabled) onClick() }
            .padding(horizontal = if (small) 12.dp else 15.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.8f },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = if (small) 11.5f else 12.5f, letterSpacing = 0.4f,
            color = when {
                !enabled -> KY_DIM
                primary -> Skin.def.accent
                danger -> KY_DANGER
                else -> KY_DIM
            }, fontWeight = 500, lineHeight = if (small) 18f else 20f)
    }
}
