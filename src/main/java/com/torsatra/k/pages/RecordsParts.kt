/*
 * Draws a side drawer that lists saved records and rules, slides a trash page over it, and pops up
 * an action menu for a record, along with the small rows, glyphs and headers these screens use.
 * RecordsOverlay reads the drawer's progress from Session and loads its lists from RecStore, keyed
 * on a local refresh counter and on store revisions. It drives a two-page horizontal pager whose
 * fractional position comes from a drag, or from an Animatable while the pager settles. Taps, long
 * presses and menu items write local ids (detailId, ruleId, menuId) that pick what each page
 * shows. Store changes then bump refresh so the lists reload.
 */
package com.torsatra.k.pages

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.gestures.awaitEachGesture
import com.tencent.kuikly.compose.foundation.gestures.awaitFirstDown
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
import com.tencent.kuikly.compose.foundation.shape.CircleShape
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
import com.tencent.kuikly.compose.ui.layout.LayoutCoordinates
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.unit.Dp
import kotlin.math.PI

// ---- main overlay: records page / rules page, trash page and record menu ----
@Composable
fun RecordsOverlay() {
    // The overlay stays mounted while the drawer is open or its progress is above 0.001, so the
    // closing slide can finish before the content leaves. The effect is keyed on the threshold
    // boolean rather than on prog itself, so it runs only when progress crosses 0.001, not on
    // every animation frame.
    var mounted by remember { mutableStateOf(false) }
    val prog = Session.recProg
    LaunchedEffect(Session.recordsOpen, prog > 0.001f) {
        mounted = Session.recordsOpen || prog > 0.001f
    }
    // Returning before the remember calls below drops them from composition. So query, selected
    // ids, pager page and menu state all start fresh each time the drawer remounts after being
    // fully closed.
    if (!mounted) return

    // Bumped after every store mutation made from this overlay; it is a key of the remembered
    // lists below, so they reload from RecStore.
    var refresh by remember { mutableStateOf(0) }
    // settledPage is the page the pager rests on or is heading to. pagerPosition is the fractional
    // position written during a drag. pagerSettling marks that pagerAnimation, not pagerPosition,
    // is the live value.
    var settledPage by remember { mutableStateOf(0) }
    var pagerPosition by remember { mutableStateOf(0f) }
    var pagerSettling by remember { mutableStateOf(false) }
    var pagerJob by remember { mutableStateOf<Job?>(null) }
    val pagerAnimation = remember { Animatable(0f) }
    // The position that is drawn: 0 shows records, 1 shows rules, and a value such as 0.3 means
    // mid-swipe with records 30% of a page to the left.
    val pagerPage = if (pagerSettling) pagerAnimation.value else pagerPosition
    var query by remember { mutableStateOf("") }
    var detailId by remember { mutableStateOf("") }
    var ruleId by remember { mutableStateOf("") }
    val trashOpen = RecDrawer.trashOpen
    val recordsListState = rememberLazyListState()
    val rulesListState = rememberLazyListState()
    // An empty menuId means no menu is open. menuX and menuY hold the long-press point in root
    // coordinates, and menuAnchorRight says whether the press was in the right half of the row.
    var menuId by remember { mutableStateOf("") }
    var menuX by remember { mutableStateOf(0f) }
    var menuY by remember { mutableStateOf(0f) }
    var menuAnchorRight by remember { mutableStateOf(false) }
    // Both sizes are 0 until first measured; the pager, the drawer drag and the menu placement
    // treat 0 as "unknown" and skip or clamp accordingly.
    var rootH by remember { mutableStateOf(0f) }
    var panelW by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Honour the system "remove animations" setting.
    val reduceMotion = Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()
    val trashAnim by animateFloatAsState(
        if (trashOpen) 1f else 0f,
        tween(durationMillis = if (reduceMotion) 0 else 244, easing = KY_EASE_OUT)
    )
    // With reduced motion the target value is used directly, so the trash page jumps open or shut
    // instead of reading the animated value.
    val trashProg = if (reduceMotion) (if (trashOpen) 1f else 0f) else trashAnim
    // The trash page counts as moving until progress is within 0.001 of the end that trashOpen
    // points to. This flag blocks paging, the record menu and taps while the slide runs.
    val trashMoving = if (trashOpen) trashProg < 0.999f else trashProg > 0.001f
    val panelWidth = panelW
    // Wrapped in updated state because settlePage is also called from the pointerInput(Unit)
    // handler, which is never restarted and must still see the current setting.
    val skipPagerAnimation by rememberUpdatedState(reduceMotion)

    // The list order is flipped from what RecStore.load returns. All three lists reload when
    // refresh changes, when the drawer opens or closes, or when the matching store revision
    // changes.
    val records = remember(refresh, Session.recordsOpen, RecStore.caseRevision) { RecStore.load().reversed() }
    val deleted = remember(refresh, Session.recordsOpen, RecStore.caseRevision) { RecStore.loadDeleted() }
    val rules = remember(refresh, Session.recordsOpen, RecStore.ruleRevision) { RecStore.loadRules() }
    // The filter matches against q and duanci joined with no separator, both lowercased. A query
    // can therefore match across the join: q ending in "ab" and duanci starting with "c" match the
    // query "abc".
    val shown = remember(records, query) {
        if (query.isBlank()) {
            records
        } else {
            records.filter {
                ((it["q"] ?: "") + (it["duanci"] ?: "")).lowercase().contains(query.lowercase())
            }
        }
    }
    // The detail is looked up in the filtered list. If a new query filters the open record out,
    // detail becomes null and the page falls back to the list while detailId is still set.
    val detail = if (detailId.isNotBlank()) shown.firstOrNull { it["id"] == detailId } else null
    val rule = if (ruleId.isNotBlank()) rules.firstOrNull { it["id"] == ruleId } else null
    // Horizontal paging is only allowed while nothing else owns the gesture.
    val canPageByGesture by rememberUpdatedState(
        !trashOpen && !trashMoving && !RecallScreen.open && !CardSelection.active && menuId.isEmpty() &&
            (pagerSettling || if (settledPage == 0) detail == null else rule == null)
    )

    // Settles the pager on page 0 or 1 and closes any open menu. settledPage changes at once, so
    // the gesture loop and the bottom bar react before the animation ends.
    fun settlePage(page: Int) {
        val target = page.coerceIn(0, 1)
        menuId = ""
        pagerJob?.cancel()
        settledPage = target
        // Without animation, or before the panel has a width, the pager jumps straight to the
        // target.
        if (skipPagerAnimation || panelW <= 0f) {
            pagerSettling = false
            pagerPosition = target.toFloat()
            return
        }
        // Starting from the animatable's current value when a settle is already running lets a
        // second tap continue from mid-flight instead of jumping back.
        val start = if (pagerSettling) pagerAnimation.value else pagerPosition
        pagerSettling = true
        pagerJob = scope.launch {
            // The animatable has to be moved to the drag position first, since pagerPosition and
            // pagerAnimation are separate values.
            pagerAnimation.snapTo(start)
            pagerAnimation.animateTo(target.toFloat(), tween(durationMillis = 244, easing = KY_EASE_OUT))
            // When the job is cancelled by a new drag or settle, these two lines do not run; the
            // canceller then owns pagerSettling and pagerPosition.
            pagerPosition = target.toFloat()
            pagerSettling = false
        }
    }

    // The root height is measured so the record menu can decide whether to open upwards.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned {
            rootH = it.size.height.toFloat()
        }
    ) {
        // The scrim darkens up to 10% alpha as the drawer opens, so at progress 0.5 its alpha is
        // 0.05; a tap on it closes the drawer.
        Box(
            Modifier.fillMaxSize()
                .background(Color(0.07f, 0.06f, 0.05f, Session.recProg * 0.1f))
                .tapSwallow { RecDrawer.close(scope) }
        )
        // The panel is 72% of the screen width and slides by its own width times the remaining
        // progress. With panelW 600 and recProg 0.5 it sits 300px off to the left; at recProg 1 it
        // is in place.
        Box(
            Modifier.fillMaxWidth(0.72f).fillMaxHeight()
                .align(Alignment.CenterStart)
                .onGloballyPositioned { panelW = it.size.width.toFloat() }
                .graphicsLayer { translationX = -panelW * (1f - Session.recProg) }
                .clip(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp))
                .glassMaterial(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp), drawer = true)
                .tapSwallow { menuId = "" }
        ) {
            // Clipping keeps the trash page, which starts one panel width to the right, from
            // drawing outside the panel while it slides in.
            Box(Modifier.fillMaxSize().clipToBounds()) {
                Column(
                    Modifier.fillMaxSize().graphicsLayer {
                        // The main content slides left as the trash page slides in. Once it is
                        // fully covered its alpha drops to 0 so it is not drawn underneath.
                        translationX = -trashProg * panelWidth
                        alpha = if (trashProg >= 1f) 0f else 1f
                    }
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 14.dp, top = 56.dp, end = 14.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            Modifier.weight(1f).height(38.dp)
                                .clip(RoundedCornerShape(19.dp))
                                .glassMaterial(RoundedCornerShape(19.dp), control = true)
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SearchGlyph()
                            Spacer(Modifier.width(8.dp))
                            Box(Modifier.weight(1f).height(20.dp)) {
                                if (query.isEmpty()) {
                                    // The placeholder hides as soon as any character is typed,
                                    // including a space, because it checks isEmpty rather than
                                    // isBlank.
                                    Text("\u641c\u7d22\u5366\u4f8b\u5185\u5bb9\u2026", fontSize = 12f, color = KY_DIM2, lineHeight = 18f)
                                }
                                BasicTextField(
                                    query,
                                    { query = it },
                                    Modifier.fillMaxWidth(),
                                    textStyle = TextStyle(color = KY_INK, fontSize = 12.sp, lineHeight = 18.sp),
                                    cursorBrush = SolidColor(KY_INK)
                                )
                            }
                        }
                    }
                    val pageWidth = panelW
                    Column(
                        Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets the pager see presses that a
                                // child, such as a list row, has already taken.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                // When paging is not allowed the whole gesture is ignored and
                                // children handle it alone.
                                if (!canPageByGesture || panelW <= 0f) return@awaitEachGesture
                                // The drag is measured from the settled page, not from the current
                                // fractional position.
                                val startPage = settledPage.toFloat()
                                var dragX = 0f
                                var dragging = false
                                while (true) {
                                    // Only the first pointer is followed; if it disappears from
                                    // the event, the gesture ends.
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    // A list that has taken the movement as its scroll keeps the
                                    // gesture; the pager does not start on it.
                                    if (!dragging && change.isConsumed) break
                                    dragX += change.position.x - change.previousPosition.x
                                    // Until the accumulated horizontal movement passes touch slop,
                                    // the gesture is not treated as a page drag. Crossing it
                                    // cancels any running settle, hands the position back to
                                    // pagerPosition and closes the record menu.
                                    if (!dragging && abs(dragX) > viewConfiguration.touchSlop) {
                                        dragging = true
                                        pagerJob?.cancel()
                                        pagerSettling = false
                                        menuId = ""
                                    }
                                    if (dragging) {
                                        // A leftward drag moves towards the rules page: startPage
                                        // 0, dragX -300 and panelW 600 give position 0.5. The
                                        // result is clamped to the two pages.
                                        pagerPosition = (startPage - dragX / panelW).coerceIn(0f, 1f)
                                        // Consuming each change keeps the rows from also treating
                                        // the drag as a tap or long press.
                                        change.consume()
                                    }
                                }
                                // On release the pager settles on the nearer page; exactly 0.5
                                // goes back to page 0.
                                if (dragging) settlePage(if (pagerPosition > 0.5f) 1 else 0)
                            }
                        }
                    ) {
                        // The tabs receive the fractional page, so their highlight and indicator
                        // follow the finger during a drag.
                        RecordPagerTabs(rules.size, pagerPage) { settlePage(it) }
                        Spacer(Modifier.height(8.dp))
                        Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                            // Page 0: records
                            Box(
                                Modifier.fillMaxSize().graphicsLayer {
                                    // Page 0 moves left by the pager position times the width; at
                                    // position 0.25 and width 600 it sits at -150 while page 1
                                    // sits at 450. Before the width is known both pages would
                                    // overlap at 0, so only the settled page stays visible.
                                    translationX = -pagerPage * pageWidth
                                    alpha = if (pageWidth > 0f || settledPage == 0) 1f else 0f
                                }
                            ) {
                                if (detail != null) {
                                    Box(Modifier.fillMaxSize()) {
                                        // Passes refresh, close-detail and go-to-rules-page
                                        // callbacks to the detail view in that order.
                                        RecDetail(detail, { refresh++ }, { detailId = "" }, { settlePage(1) })
                                    }
                                } else if (shown.isEmpty()) {
                                    Box(Modifier.fillMaxSize().padding(16.dp)) {
                                        Text(
                                            if (query.isBlank()) {
                                                "\u8fd8\u6ca1\u6709\u8bb0\u5f55\u3002\n\u6bcf\u8d77\u4e00\u5366\u90fd\u4f1a\u81ea\u52a8\u8bb0\u8fdb\u8fd9\u91cc\u3002\u4e8b\u540e\u56de\u6765\u6807\u4e00\u4e0b\u51c6\u4e0d\u51c6\u2014\u2014\u9519\u7684\u5366\u624d\u503c\u94b1\u3002"
                                            } else {
                                                "\u6ca1\u6709\u5339\u914d\u7684\u8bb0\u5f55\u3002"
                                            },
                                            fontSize = 11.5f,
                                            color = KY_DIM2,
                                            lineHeight = 21f
                                        )
                                    }
                                } else {
                                    LazyColumn(Modifier.fillMaxSize(), state = recordsListState) {
                                        // This variable lives only while the list content is
                                        // built, so a header is added whenever the day differs
                                        // from the row just before it. Records from the same day
                                        // that are not next to each other each get their own
                                        // header.
                                        var lastDay: String? = null
                                        shown.forEachIndexed { index, rec ->
                                            val id = rec["id"] ?: ""
                                            // The day is the first ten characters of the record's
                                            // t field; a record without t gets an empty day
                                            // header.
                                            val day = (rec["t"] ?: "").take(10)
                                            // One date header per day
                                            if (day != lastDay) {
                                                // The header key includes the index, so headers for
                                                // equal day strings in different places stay
                                                // distinct.
                                                item(key = "d-$index-$day") {
                                                    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
                                                        Text(day, fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                                                    }
                                                }
                                                lastDay = day
                                            }
                                            // Records with a blank id fall back to an index-based
                                            // key.
                                            item(key = "r-" + id.ifBlank { "missing-$index" }) {
                                                // The row's coordinates are kept so a long-press
                                                // point, which is local to the row, can be moved
                                                // into root space for the menu.
                                                var rowCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
                                                Column(
                                                    Modifier.fillMaxWidth()
                                                        .onGloballyPositioned { rowCoordinates = it }
                                                        .pointerInput(id) {
                                                            // Keyed on id so the detector restarts with the
                                                            // right id when a row is reused for another record.
                                                            detectTapGestures(
                                                                onTap = { detailId = id },
                                                                onLongPress = { at ->
                                                                    val inRoot = rowCoordinates?.localToRoot(at) ?: at
                                                                    menuAnchorRight = at.x > size.width / 2f
                                                                    menuX = inRoot.x
                                                                    menuY = inRoot.y
                                                                    menuId = id
                                                                }
                                                            )
                                                        }
                                                        .padding(horizontal = 14.dp, vertical = 8.dp)
                                                ) {
                                                    Text(rec["q"] ?: "", fontSize = 12.5f, color = KY_INK, lineHeight = 19f)
                                                }
                                            }
                                        }
                                        // The spacer leaves room below the last record.
                                        item { Spacer(Modifier.height(24.dp)) }
                                    }
                                }
                            }
                            // Page 1: rules
                            Box(
                                Modifier.fillMaxSize().graphicsLayer {
                                    // Page 1 starts one page width to the right and meets 0 when
                                    // the position reaches 1.
                                    translationX = (1f - pagerPage) * pageWidth
                                    alpha = if (pageWidth > 0f || settledPage == 1) 1f else 0f
                                }
                            ) {
                                if (rule != null) {
                                    // Deleting from the rule detail removes the rule, closes the
                                    // detail and reloads the lists.
                                    RuleDetail(
                                        rule,
                                        { ruleId = "" },
                                        {
                                            RecStore.delRule(rule["id"] ?: "")
                                            ruleId = ""
                                            refresh++
                                        }
                                    )
                                } else if (rules.isEmpty()) {
                                    Box(Modifier.fillMaxSize().padding(16.dp)) {
                                        Text(
                                            "\u8fd8\u6ca1\u6709\u51c6\u5219\u3002\n\u51c6\u5219\u53ea\u4ece\u3010\u4f60\u786e\u8ba4\u8fc7\u7684\u590d\u76d8\u3011\u91cc\u6765\u2014\u2014\u4e0d\u81ea\u52a8\u5199\u3001\u4e0d\u5077\u5077\u5b66\u3002",
                                            fontSize = 11.5f,
                                            color = KY_DIM2,
                                            lineHeight = 21f
                                        )
                                    }
                                } else {
                                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = rulesListState) {
                                        rules.forEachIndexed { index, ruleMap ->
                                            val key = ruleMap["id"] ?: index.toString()
                                            item(key = "rule-$key") {
                                                Row(
                                                    Modifier.fillMaxWidth()
                                                        .tapNoIndication { ruleId = ruleMap["id"] ?: "" }
                                                        .padding(vertical = 8.dp)
                                                ) {
                                                    // Rules are numbered from 1 in list order.
                                                    Text("${index + 1}.", fontSize = 11.5f, color = KY_DIM2, lineHeight = 18f)
                                                    Spacer(Modifier.width(6.dp))
                                                    Text(ruleMap["rule"] ?: "", fontSize = 12.5f, color = KY_INK, lineHeight = 19f)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The bottom bar is hidden only while the records page shows a record detail;
                    // on the rules page it stays even with a rule open.
                    if (settledPage != 0 || detail == null) {
                        // Dragging the bottom bar to the left closes the drawer.
                        Column(
                            Modifier.fillMaxWidth().pointerInput(Unit) {
                                // These live for the life of the pointerInput block and are reset
                                // at each drag start, so each drag measures from the drawer
                                // progress it began at.
                                var startProg = 1f
                                var dragX = 0f
                                detectHorizontalDragGestures(
                                    onDragStart = {
                                        startProg = Session.recProg
                                        dragX = 0f
                                    },
                                    onDragEnd = {
                                        if (Session.recDragging) {
                                            Session.recDragging = false
                                            if (Session.recProg < 0.68f) {
                                                RecDrawer.close(scope)
                                            } else {
                                                RecDrawer.open(scope)
                                            }
                                        }
                                    },
                                    onDragCancel = {
                                        if (Session.recDragging) {
                                            Session.recDragging = false
                                            RecDrawer.open(scope)
                                        }
                                    }
                                ) { _, dragAmount ->
                                    if (panelW <= 0f) return@detectHorizontalDragGestures
                                    dragX += dragAmount
                                    // Only a leftward start takes control of the drawer; after
                                    // that, moving back right is followed too. From progress 1
                                    // with panelW 600, a drag of -200 gives about 0.667, which is
                                    // below 0.68, so release closes.
                                    if (dragX < 0f || Session.recDragging) {
                                        Session.recDragging = true
                                        Session.recProg = (startProg + dragX / panelW).coerceIn(0f, 1f)
                                    }
                                }
                            }
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    Modifier.weight(1f).height(36.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .glassMaterial(RoundedCornerShape(18.dp), control = true)
                                        .tapNoIndication {
                                            // Closes the menu and the keyboard and ends any card
                                            // selection before the trash page opens.
                                            menuId = ""
                                            dismissIme()
                                            CardSelection.cancel()
                                            RecDrawer.openTrash()
                                        }
                                        .padding(horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Shows how many deleted records the store holds, using the
                                    // list reloaded with refresh.
                                    Text("\u56de\u6536\u7ad9 \u00b7 " + deleted.size + " \u5219", fontSize = 11.5f, color = KY_DIM2, lineHeight = 18f)
                                    Spacer(Modifier.weight(1f))
                                    RecordDrawerGlyph("enter")
                                }
                            }
                            // The settings row closes the drawer and raises Session.settingsOpen
                            // so settings can open over it.
                            Row(
                                Modifier.fillMaxWidth().height(48.dp).tapNoIndication {
                                    RecDrawer.close(scope)
                                    dismissIme()
                                    Session.settingsOpen = true
                                },
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                GearIcon(KY_DIM)
                                Spacer(Modifier.width(5.dp))
                                Text("\u8bbe\u7f6e", fontSize = 12.5f, color = KY_DIM, lineHeight = 20f)
                                Spacer(Modifier.width(6.dp))
                                // Filled dot when the model settings are complete
                                val llmReady = LlmStore.missing(LlmStore.load()).isEmpty()
                                Box(
                                    Modifier.size(6.dp)
                                        .clip(CircleShape)
                                        .background(if (llmReady) KY_OK else Color.Transparent)
                                        .border(1.dp, if (llmReady) KY_OK else KY_DIM2, CircleShape)
                                )
                            }
                        }
                    }
                }
                // The trash page stays composed while it animates out, then leaves composition.
                if (trashOpen || trashProg > 0.001f) {
                    Box(
                        Modifier.fillMaxSize()
                            .graphicsLayer {
                                // The trash page enters from the right edge as progress rises.
                                // Before the width is known it is hidden unless fully open.
                                translationX = (1f - trashProg) * panelWidth
                                alpha = if (panelWidth > 0f || trashProg >= 1f) 1f else 0f
                            }
                            .tapSwallow {}
                    ) {
                        // The trash page gets a back callback and a refresh callback, so restoring
                        // or deleting there reloads all lists here.
                        RecordsTrashPage(deleted, { RecDrawer.leaveTrash() }, { refresh++ })
                    }
                }
                // Swallow taps while the trash page slides.
                if (trashMoving) {
                    Box(Modifier.fillMaxSize().tapSwallow {})
                }
                // The menu shows only for a record still in the filtered list, and never while the
                // trash page is open or moving.
                val menuRecord = if (!trashOpen && !trashMoving && menuId.isNotBlank()) {
                    shown.firstOrNull { it["id"] == menuId }
                } else {
                    null
                }
                if (menuRecord != null) {
                    // Records whose ans is "model" get one extra item, which changes the height
                    // used for placement.
                    val menuRows = if (menuRecord["ans"] == "model") 6 else 5
                    val menuWidth = 150.dp
                    val menuWidthPx = with(density) { menuWidth.toPx() }
                    // Each MenuItem is 41dp tall plus 4dp padding above and below, so six rows
                    // give 254dp and five give 213dp.
                    val menuHeightPx = with(density) { (menuRows * 41f + 8f).dp.toPx() }
                    val menuGapPx = with(density) { 6.dp.toPx() }
                    // The upper bound is floored at 8dp so it never falls below the lower one;
                    // coerceIn throws when max < min, which would happen if the panel were narrower
                    // than the menu plus margins. When anchored right, the menu's right edge sits
                    // at the press point; otherwise its left edge sits 6dp left of it.
                    val menuLeft = (if (menuAnchorRight) menuX - menuWidthPx else menuX - with(density) { 6.dp.toPx() })
                        .coerceIn(
                            with(density) { 8.dp.toPx() },
                            (panelW - menuWidthPx - with(density) { 8.dp.toPx() }).coerceAtLeast(with(density) { 8.dp.toPx() })
                        )
                    // Example with density 2, panel width 600px and menu width 300px: the left
                    // edge is clamped to 16..284px, so a right-anchored press at x 500 puts the
                    // menu at 200.
                    val menuBelow = menuY + menuGapPx
                    // Open upwards when the menu would run past the bottom edge.
                    val flipUp = rootH > 0f && menuBelow + menuHeightPx + with(density) { 10.dp.toPx() } > rootH
                    val menuTop = if (flipUp) {
                        (menuY - menuHeightPx - menuGapPx).coerceAtLeast(with(density) { 10.dp.toPx() })
                    } else {
                        menuBelow
                    }
                    // Reset to false for each new menuId, then set true by the effect after the
                    // first frame, so the animation runs 0 to 1 every time a menu opens.
                    var menuShown by remember(menuId) { mutableStateOf(false) }
                    LaunchedEffect(menuId) {
                        menuShown = true
                    }
                    val menuAnim by animateFloatAsState(
                        if (menuShown) 1f else 0f,
                        tween(durationMillis = 170, easing = KY_EASE_OUT)
                    )
                    // A full-size layer under the menu closes it on any outside tap; it is drawn
                    // before the menu so the menu stays on top.
                    Box(Modifier.fillMaxSize().tapSwallow { menuId = "" })
                    Column(
                        Modifier.width(menuWidth)
                            .offset(with(density) { menuLeft.toDp() }, with(density) { menuTop.toDp() })
                            .graphicsLayer {
                                alpha = menuAnim
                                // The menu fades in while moving 6dp towards its final place: down
                                // into place when flipped up, up into place otherwise.
                                translationY = (1f - menuAnim) * (if (flipUp) -6f else 6f) * density.density
                            }
                            .clip(RoundedCornerShape(12.dp))
                            .glassMaterial(RoundedCornerShape(12.dp), popup = true)
                            .padding(vertical = 4.dp)
                    ) {
                        MenuItem("\u770b\u8fd9\u4e00\u5366") {
                            // Opens the record's detail on the records page and closes the menu.
                            detailId = menuRecord["id"] ?: ""
                            menuId = ""
                        }
                        MenuItem("\u5e94\u9a8c") {
                            // This item and the next store a mark on the record through setFb,
                            // then reload so the change shows.
                            RecStore.setFb(menuRecord["id"] ?: "", "\u5bf9")
                            menuId = ""
                            refresh++
                        }
                        MenuItem("\u6ca1\u5e94\u9a8c") {
                            RecStore.setFb(menuRecord["id"] ?: "", "\u9519")
                            menuId = ""
                            refresh++
                        }
                        if (menuRecord["ans"] == "model") {
                            // Shown only for model answers; it opens the same detail view as the
                            // first item.
                            MenuItem("\u63a5\u7740\u95ee") {
                                detailId = menuRecord["id"] ?: ""
                                menuId = ""
                            }
                        }
                        MenuItem("\u590d\u5236\u65ad\u8f9e") {
                            val duanci = menuRecord["duanci"] ?: ""
                            if (duanci.isNotEmpty()) {
                                // The text is passed through plainDuanci before copying; copying
                                // is skipped when Platform.copy is null. The toast below depends
                                // only on whether the record has text.
                                Platform.copy?.invoke(plainDuanci(duanci))
                            }
                            menuId = ""
                            Session.say(
                                if (duanci.isEmpty()) {
                                    "\u8fd9\u4e00\u5366\u6ca1\u51fa\u8fc7\u65ad\u8f9e\u3002"
                                } else {
                                    "\u65ad\u8f9e\u5df2\u590d\u5236\u3002"
                                }
                            )
                        }
                        MenuItem("\u5220\u9664", true) {
                            // Deleting bumps refresh, so both the record list and the trash count
                            // reload.
                            RecStore.del(menuRecord["id"] ?: "")
                            menuId = ""
                            refresh++
                        }
                    }
                }
            }
        }
    }
}

private fun readOverlayFlag(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeOverlayFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOverlayIndex(state: MutableState<Int>): Int { return state.value }
private fun writeOverlayIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun writeSettledPage(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSettledPage(state: MutableState<Int>): Int { return state.value }
private fun readPagerPosition(state: MutableState<Float>): Float { return state.value }
private fun writePagerPosition(state: MutableState<Float>, value: Float) { state.value = value }
private fun readPagerSettling(state: MutableState<Boolean>): Boolean { return state.value }
private fun writePagerSettling(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSettleJob(state: MutableState<Job?>): Job? { return state.value }
private fun setSettleJob(state: MutableState<Job?>, value: Job) { state.value = value }
private fun readSkipAnimation(state: State<Boolean>): Boolean { return state.value }

private fun readQuery(state: MutableState<String>): String {
    return state.value
}

private fun readRuleId(state: MutableState<String>): String {
    return state.value
}

private fun setRuleId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDetailId(state: MutableState<String>): String {
    return state.value
}

private fun setDetailId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readMenuId(state: MutableState<String>): String {
    return state.value
}

private fun setMenuId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDragOffset(state: MutableState<Float>): Float {
    return state.value
}

private fun writeDragOffset(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readDragBase(state: MutableState<Float>): Float {
    return state.value
}

private fun writeDragBase(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readDragging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSwipeX(state: MutableState<Float>): Float {
    return state.value
}

private fun writeSwipeX(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readSwipeStart(state: MutableState<Float>): Float {
    return state.value
}

private fun writeSwipeStart(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readPageWidth(state: MutableState<Float>): Float {
    return state.value
}

private fun writePageWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}

// Moves the pager to [page]; animates only when animation is not skipped and a settled pager with a known width is away from it.
internal fun recordsOverlaySettlePage(
    pagerAnimation: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    pagerSettling: MutableState<Boolean>,
    pagerPosition: MutableState<Float>,
    settleJob: MutableState<Job?>,
    menuId: MutableState<String>,
    skipAnimation: State<Boolean>,
    pageWidth: MutableState<Float>,
    settledPage: MutableState<Int>,
    ruleId: MutableState<String>,
    detailId: MutableState<String>,
    page: Int,
) {
    // Writes the final page and position and ends settling. When the page actually changed, it
    // clears the open item on the page being left: going to page 0 clears ruleId, going to page 1
    // clears detailId.
    fun commit() {
        val previous = readSettledPage(settledPage)
        writeSettledPage(settledPage, page)
        writePagerPosition(pagerPosition, page.toFloat())
        if (page != previous) {
            if (page == 0) {
                setRuleId(ruleId, "")
            } else {
                setDetailId(detailId, "")
            }
        }
        writePagerSettling(pagerSettling, false)
    }

    // The start point is the live animation value if a settle is running, otherwise the stored
    // position; it is written back to pagerPosition so the drawn value stays put until the new
    // animation takes over.
    val from = if (readPagerSettling(pagerSettling)) pagerAnimation.value else readPagerPosition(pagerPosition)
    readSettleJob(settleJob)?.cancel()
    setMenuId(menuId, "")
    writePagerPosition(pagerPosition, from)
    // A skipped animation, an unmeasured width (0 or less) or a gap under 0.001 pages skips the
    // animation and commits at once.
    if (!readSkipAnimation(skipAnimation) && !(readPageWidth(pageWidth) <= 0f) && !(abs(from - page) < 0.001f)) {
        // The job is stored so a later call can cancel it; the page is used as given, with no
        // clamping.
        setSettleJob(settleJob, scope.launch {
            pagerAnimation.snapTo(from)
            // Settling is set only after snapTo, so pagerPage switches to the animatable once it
            // already holds the start value.
            writePagerSettling(pagerSettling, true)
            val distance = abs(from - page)
            pagerAnimation.animateTo(
                page.toFloat(),
                tween(durationMillis = (distance * 85f + 155f).toInt(), easing = KY_EASE_OUT)
            )
            // When this coroutine is cancelled, commit does not run, and the caller that cancelled
            // it decides the final state.
            commit()
        })
        return
    }
    commit()
}

private fun readRowFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectRecord(record: Map<String, String>, menuId: MutableState<String>, detailId: MutableState<String>) {
    setMenuId(menuId, "")
    setDetailId(detailId, record["id"] ?: "")
}

private fun openRecordDetail(record: Map<String, String>, menuId: MutableState<String>, detailId: MutableState<String>) {
    setMenuId(menuId, "")
    setDetailId(detailId, record["id"] ?: "")
}

/**
 * Trims the question and falls back to a fixed label when it is blank.
 */
fun recordQuestion(record: Map<String, String>): String {
    val question = (record["q"] ?: "").trim()
    return if (question.isBlank()) "\u672a\u586b\u5199\u6240\u95ee" else question
}

/**
 * Adds a rounded pressed tint and tap and optional long-press handling to a modifier. While
 * pressed the background fades to 5.5% of KY_INK over 90ms, and fades back over 130ms.
 */
@Composable
fun Modifier.recordRowPress(onTap: () -> Unit, onLongPress: ((Offset) -> Unit)? = null): Modifier {
    val pressed = remember { mutableStateOf(false) }
    // Holding the callbacks in updated state lets the detector, restarted only when long press is
    // added or removed, call the latest lambdas.
    val tapState = rememberUpdatedState(onTap)
    val longPressState = rememberUpdatedState(onLongPress)
    val pressScale = animateFloatAsState(
        targetValue = if (pressed.value) 0.055f else 0f,
        animationSpec = tween(durationMillis = if (pressed.value) 90 else 130, easing = KY_EASE_OUT)
    )
    return this
        .clip(RoundedCornerShape(15.dp))
        .background(KY_INK.copy(alpha = pressScale.value))
        .pointerInput(onLongPress != null) {
            // tryAwaitRelease returns on both release and cancel, so the tint clears either way.
            // Passing null for onLongPress when none is given leaves long presses to act as a
            // normal press.
            detectTapGestures(
                onPress = {
                    pressed.value = true
                    tryAwaitRelease()
                    pressed.value = false
                },
                onLongPress = if (onLongPress != null) { { offset -> longPressState.value?.invoke(offset) } } else null,
                onTap = { tapState.value() },
            )
        }
}

// The trash page lays out a header row with a back button and a title, then
// either an empty-state text or the trashed records, newest first.
@Composable
internal fun RecordsTrashPage(
    list: List<Map<String, String>>,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // The trash page keeps its own scroll state; it is forgotten when the page leaves composition.
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 49.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier.size(44.dp).recordRowPress(onBack),
                contentAlignment = Alignment.Center,
            ) { RecordDrawerGlyph("back") }
            Text(text = "回收站", fontSize = 18f, fontWeight = 500, lineHeight = 28f)
        }
        if (list.isEmpty()) {
            Text(
                text = "回收站是空的。删掉的卦例会先留在这里，可以还原。",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
                fontSize = 12f, color = KY_DIM2, lineHeight = 22f,
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            ) {
                // Keys carry the reversed index so records without an id stay unique.
                list.asReversed().forEachIndexed { i, r ->
                    val id = r["id"].orEmpty()
                    // i counts positions in the reversed view, not in the original list.
                    item("trash-$i-$id") {
                        RecordsTrashItem(id, r, onChanged)
                    }
                }
                item { Spacer(modifier = Modifier.height(24.dp)) }
            }
        }
    }
}

/** 侧边栏图标（stroke 风格） */
@Composable
internal fun RecordDrawerGlyph(kind: String) {
    val c = KY_DIM
    // enter and more draw at 16dp, every other kind at 20dp; a kind not matched below draws
    // nothing.
    Canvas(Modifier.size(if (kind == "enter" || kind == "more") 16.dp else 20.dp)) {
        val w = size.width
        // p maps fractions of the canvas to pixels, so p(0.5f, 0.5f) is the centre.
        fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)

        // 圆头线段，线宽随画布宽度缩放
        fun stroke(from: Offset, to: Offset) =
            drawLine(c, from, to, size.width * 0.085f, StrokeCap.Round)

        when (kind) {
            "more" -> { // ⋮ 三点
                // The dots sit at a quarter, half and three quarters of the height, each with a
                // radius of 5.9% of the width.
                for (y in listOf(0.25f, 0.5f, 0.75f)) {
                    drawCircle(c, radius = w * 0.059f, center = p(0.5f, y))
                }
            }
            "back" -> { // ← 箭头指左
                stroke(p(0.24f, 0.50f), p(0.80f, 0.50f))
                stroke(p(0.24f, 0.50f), p(0.51f, 0.23f))
                stroke(p(0.24f, 0.50f), p(0.51f, 0.77f))
            }
            "enter" -> { // ▶ 进入：> 形
                stroke(p(0.39f, 0.24f), p(0.65f, 0.50f))
                stroke(p(0.65f, 0.50f), p(0.39f, 0.76f))
            }
        }
    }
}

/** 更多面板菜单项 */
@Composable
internal fun MenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    // The fixed 41dp height is the per-row figure RecordsOverlay uses to work out the menu's
    // height, so the two must change together. A danger item is drawn in red instead of ink.
    Box(
        modifier = Modifier
            .fillMaxWidth().height(41.dp)
            .tapNoIndication { onClick() }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            fontSize = 12.5f,
            color = if (danger) Color(0.7f, 0.26f, 0.22f) else KY_INK,
            lineHeight = 20f,
        )
    }
}

// ════════════ 单条记录组件 ════════════

@Composable
internal fun RecRow(
    record: Map<String, String>,
    onClick: () -> Unit,
    onPress: (x: Float, y: Float, inactive: Boolean) -> Unit,
) {
    // rowPosition and buttonPosition hold each box's top-left in root coordinates, so onPress can
    // report root positions.
    val density = LocalDensity.current
    var rowPosition by remember { mutableStateOf(Offset.Zero) }
    var buttonPosition by remember { mutableStateOf(Offset.Zero) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // recordRowPress sits after onGloballyPositioned and before padding, so the long-press
        // offset and rowPosition share the same origin and their sum is the press point in root
        // space; such presses report inactive = false.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(56.dp)
                    .onGloballyPositioned { coordinates ->
                        rowPosition = coordinates.localToRoot(Offset.Zero)
                    }
                    .recordRowPress(onClick) { offset ->
                        onPress(rowPosition.x + offset.x, rowPosition.y + offset.y, false)
                    }
                    .padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = recordQuestion(record),
                fontSize = 13f,
                fontWeight = 500,
                lineHeight = 21f,
                maxLines = 2,
            )
        }
        Box(
            modifier =
                Modifier
                    .size(42.dp)
                    .onGloballyPositioned { coordinates ->
                        buttonPosition = coordinates.localToRoot(Offset.Zero)
                    }
                    .tapNoIndication {
                        // Anchor at the button's bottom-right corner
                        val buttonSize = with(density) { 42.dp.toPx() }
                        // The more button anchors at its bottom-right corner, found by adding 42dp
                        // in pixels to its top-left, and reports inactive = true.
                        onPress(buttonPosition.x + buttonSize, buttonPosition.y + buttonSize, true)
                    },
            contentAlignment = Alignment.Center,
        ) {
            RecordDrawerGlyph("more")
        }
    }
}

@Composable
internal fun RecDetail(map: Map<String, String>, onAction: () -> Unit, onBack: () -> Unit, onReview: () -> Unit = {}) {
    // Missing id or fb fields become empty strings before being handed to the content item.
    val id = map["id"] ?: ""
    val fb = map["fb"] ?: ""
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.height(30.dp)
                .clip(RoundedCornerShape(15.dp))
                .tapNoIndication(onBack)
                .padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
                Text("‹ 返回列表", fontSize = 12f, color = KY_DIM, lineHeight = 18f)
            }
            Spacer(Modifier.weight(1f))
            Text("复盘", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // All detail content is one lazy item, so it scrolls as a whole.
            item { RecDetailItemContent(map, id, fb, onAction, onReview, onBack) }
        }
    }
}

/**
 * A small section label: 11sp ink at 72% alpha, bold, letter-spaced, with 6dp below.
 */
@Composable internal fun SecLabel(s: String) = Text(s, fontSize = 11f, color = KY_INK.copy(alpha = 0.72f), fontWeight = 600, letterSpacing = 1.2f, lineHeight = 18f, modifier = Modifier.padding(bottom = 6.dp))

/* ─── 【预测】纯文字流水 ─── */

@Composable
private fun RecordRowH(t: String, q: String, dt: String, w: Int) {
    val rightIsTime = w >= 600
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(modifier = Modifier.weight(1f)) {
            if (q.isNotBlank()) {
                Text(q, fontSize = 13f, color = KY_INK, maxLines = 1, fontWeight = 600)
            } else {
                Text(t, fontSize = 13f, color = KY_INK, maxLines = 1)
            }
        }
        if (rightIsTime && dt.isNotEmpty()) {
            var b = ""; for (ch in dt) { if (ch == ' ' || ch == 'T') break; b += ch }
            Text(b, fontSize = 10.5f, color = KY_DIM2)
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}

internal var rLen = 0
internal var rCh = 0
internal var rFlopUid = ""
internal var rRid = ""
internal var rFb = ""

@Composable
fun SectionDivider() {
    // A hairline at 55% alpha with 15dp of space above and below.
    Spacer(Modifier.height(15.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE.copy(alpha = 0.55f)))
    Spacer(Modifier.height(15.dp))
}

@Composable
internal fun RuleDetail(rule: Map<String, String>, onBack: () -> Unit, onAction: () -> Unit) {
    // Header row with a back box and a label, a divider, then the rule's content in one scrolling
    // item.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.height(30.dp).tapNoIndication { onBack() }.padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) { Text("‹ 返回准则", fontSize = 12f, color = KY_DIM, lineHeight = 18f) }
            Spacer(Modifier.weight(1f))
            Text("准则", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                // The rule's fields; its 删掉这条准则 button triggers onAction
                with(RuleDetailItem(rule, onAction)) { Content() }
            }
        }
    }
}

@Composable
fun DayHeader(iso: String) {
    // today's and yesterday's keys are built as the year followed by two-digit month and day, in
    // the system time zone.
    val tz = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(tz)
    val todayKey = today.year.toString() + dayHeaderPad(today.monthNumber) + dayHeaderPad(today.dayOfMonth)
    // Going through epoch days lets the day before the first of a month fall on the last day of
    // the previous month, and the day before the first of a year fall in the prior year.
    val yesterday = LocalDate.fromEpochDays(today.date.toEpochDays() - 1)
    val yesterdayKey = yesterday.year.toString() + dayHeaderPad(yesterday.monthNumber) + dayHeaderPad(yesterday.dayOfMonth)
    // Dashes are stripped so iso can match the compact year-month-day keys; a match also depends
    // on dayHeaderPad producing the same digits as iso.
    val key = iso.replace("-", "")
    val label = when {
        // An empty iso gets the unknown-date label.
        key.isEmpty() -> "日期不详"
        key == todayKey -> "今天"
        key == yesterdayKey -> "昨天"
        else -> {
            // Month and day are cut from fixed places, characters 5–6 and 8–9, with leading zeros
            // dropped. They are shown only when the first four characters match the current year;
            // otherwise iso is shown as given.
            val mm = iso.drop(5).take(2).trimStart('0')
            val dd = iso.drop(8).take(2).trimStart('0')
            if (iso.length >= 8 && iso.take(4) == todayKey.take(4)) {
                "$mm 月 $dd 日"
            } else iso
        }
    }
    Text(label, fontSize = 11f, color = KY_DIM2, lineHeight = 18f,
        modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 6.dp))
}

/**
 * Pads to two digits: 7 gives "07", 12 stays "12".
 */
internal fun dayHeaderPad(i: Int): String = if (i < 10) "0$i" else "$i"

@Composable
internal fun RecordPagerTabs(ruleCount: Int, page: Float, onTab: (Int) -> Unit) {
    val accent = KY_ACCENT
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A tab is highlighted by which side of 0.5 the page is on, so the highlight switches
            // halfway through a drag.
            RecTab("\u5366\u4f8b", page < 0.5f, Modifier.weight(1f), onClick = { onTab(0) })
            // The rules tab label carries the rule count.
            RecTab("\u51c6\u5219 $ruleCount", page >= 0.5f, Modifier.weight(1f), onClick = { onTab(1) })
        }

        // Indicator bar sliding between the two tab centres as the pager moves.
        Canvas(modifier = Modifier.fillMaxWidth().height(2.dp), onDraw = {
            val cx = size.width * (0.5f * page + 0.25f)
            val half = 9.dp.toPx()

            drawLine(
                color = accent,
                start = Offset(cx - half, center.y),
                end = Offset(cx + half, center.y),
                strokeWidth = size.height,
                cap = StrokeCap.Round,
            )
        })
    }
}

@Composable
private fun RecTab(l: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The whole 42dp tab is pressable with the shared press tint; on shows ink at weight 500, off
    // shows dim text at 400.
    Box(modifier = modifier.height(42.dp).recordRowPress(onClick), contentAlignment = Alignment.Center) {
        Text(text = l, fontSize = 12.5f, color = when (on) {
            true -> KY_INK
            false -> KY_DIM2
        }, fontWeight = when (on) {
            true -> 500
            false -> 400
        }, lineHeight = 20f)
    }
}

@Composable
internal fun SearchGlyph() {
    // A 9dp ring at the top-left and a 1.2dp by 5dp bar at the bottom-right, turned -45 degrees to
    // serve as the handle.
    Box(modifier = Modifier.size(13.dp)) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(1.2f.dp, KY_DIM2, RoundedCornerShape(5.dp))
                .align(Alignment.TopStart)
        )
        Box(
            modifier = Modifier
                .size(width = 1.2f.dp, height = 5.dp)
                .align(Alignment.BottomEnd)
                .graphicsLayer { rotationZ = -45f }
                .background(KY_DIM2)
        )
    }
}

@Composable
internal fun GearIcon(color: Color, iconSize: Dp = 11.dp) {
    // r is half the canvas width; for the default 11dp icon, r is 5.5dp.
    Canvas(modifier = Modifier.size(iconSize), onDraw = {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val r  = size.width / 2f
        // 8 short ticks radiating from centre
        for (i in 0 until 8) {
            // Ticks are spaced every 45 degrees and run from 52% to 96% of r, with a stroke width
            // of 22% of r.
            val angle = i * 45.0 * PI / 180.0
            val cos = kotlin.math.cos(angle).toFloat()
            val sin = kotlin.math.sin(angle).toFloat()
            drawLine(
                color       = color,
                start       = Offset(cx + cos * r * 0.52f, cy + sin * r * 0.52f),
                end         = Offset(cx + cos * r * 0.96f, cy + sin * r * 0.96f),
                strokeWidth = r * 0.22f
            )
        }
        // centre hub ring
        drawCircle(color, radius = r * 0.42f, center = Offset(cx, cy),
            style = Stroke(width = r * 0.30f))
    })
}
