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
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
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

// ---- main overlay: records page / rules page, trash page and record menu ----
@Composable
fun RecordsOverlay() {
    // Stays mounted while the drawer is open or still animating closed. Because it is set from an
    // effect, the first frame after opening returns early and the overlay appears one frame later.
    var mounted by remember { mutableStateOf(false) }
    val prog = Session.recProg
    // Keyed on the boolean, not on prog itself, so the effect only reruns when the threshold is
    // crossed rather than on every animation frame.
    LaunchedEffect(Session.recordsOpen, prog > 0.001f) {
        mounted = Session.recordsOpen || prog > 0.001f
    }
    if (!mounted) return

    var refresh by remember { mutableStateOf(0) }
    var settledPage by remember { mutableStateOf(0) }
    var pagerPosition by remember { mutableStateOf(0f) }
    var pagerSettling by remember { mutableStateOf(false) }
    var pagerJob by remember { mutableStateOf<Job?>(null) }
    val pagerAnimation = remember { Animatable(0f) }
    // While settling, the Animatable drives the pages; otherwise the drag position does.
    // settlePage copies the final value back so switching sources does not jump.
    val pagerPage = if (pagerSettling) pagerAnimation.value else pagerPosition
    var query by remember { mutableStateOf("") }
    var detailId by remember { mutableStateOf("") }
    var ruleId by remember { mutableStateOf("") }
    val trashOpen = RecDrawer.trashOpen
    val recordsListState = rememberLazyListState()
    val rulesListState = rememberLazyListState()
    var menuId by remember { mutableStateOf("") }
    var menuX by remember { mutableStateOf(0f) }
    var menuY by remember { mutableStateOf(0f) }
    var menuAnchorRight by remember { mutableStateOf(false) }
    var rootW by remember { mutableStateOf(0f) }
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
    // With reduced motion the state jumps, bypassing the animated value entirely.
    val trashProg = if (reduceMotion) (if (trashOpen) 1f else 0f) else trashAnim
    // "Moving" is direction-aware: opening counts until progress nears 1, closing until it nears
    // 0.
    val trashMoving = if (trashOpen) trashProg < 0.999f else trashProg > 0.001f
    val panelWidth = panelW
    // Read through rememberUpdatedState because the pointerInput(Unit) blocks and settlePage run
    // long-lived code that would otherwise see the first value only.
    val skipPagerAnimation by rememberUpdatedState(reduceMotion)

    // Reloaded when refresh bumps, the drawer toggles or the store's revision changes. The list is
    // shown in the reverse of load order.
    val records = remember(refresh, Session.recordsOpen, RecStore.caseRevision) { RecStore.load().reversed() }
    val deleted = remember(refresh, Session.recordsOpen, RecStore.caseRevision) { RecStore.loadDeleted() }
    val rules = remember(refresh, Session.recordsOpen, RecStore.ruleRevision) { RecStore.loadRules() }
    // q and duanci are joined with no separator and compared lowercased, so a query can match
    // across the join.
    val shown = remember(records, query) {
        if (query.isBlank()) {
            records
        } else {
            records.filter {
                ((it["q"] ?: "") + (it["duanci"] ?: "")).lowercase().contains(query.lowercase())
            }
        }
    }
    // Looked up in the filtered list, so typing a query that excludes the open record closes its
    // detail view.
    val detail = if (detailId.isNotBlank()) shown.firstOrNull { it["id"] == detailId } else null
    val rule = if (ruleId.isNotBlank()) rules.firstOrNull { it["id"] == ruleId } else null
    // Horizontal paging is only allowed while nothing else owns the gesture.
    val canPageByGesture by rememberUpdatedState(
        !trashOpen && !trashMoving && !RecallScreen.open && !CardSelection.active && menuId.isEmpty() &&
            (pagerSettling || if (settledPage == 0) detail == null else rule == null)
    )

    // The target is clamped to 0..1. settledPage changes at once, before the animation ends, so
    // gesture checks and drag starts use the destination page.
    fun settlePage(page: Int) {
        val target = page.coerceIn(0, 1)
        menuId = ""
        // Cancelling the previous job skips its tail, so pagerPosition and pagerSettling are only
        // written by the newest animation.
        pagerJob?.cancel()
        settledPage = target
        // With no width yet there is nothing to slide, so the page jumps.
        if (skipPagerAnimation || panelW <= 0f) {
            pagerSettling = false
            pagerPosition = target.toFloat()
            return
        }
        // Start from whatever is on screen, so a tab tap during a running settle continues from
        // the current offset.
        val start = if (pagerSettling) pagerAnimation.value else pagerPosition
        pagerSettling = true
        pagerJob = scope.launch {
            // The Animatable may still hold the end of an earlier settle while a drag moved
            // pagerPosition; snapping first avoids a jump.
            pagerAnimation.snapTo(start)
            pagerAnimation.animateTo(target.toFloat(), tween(durationMillis = 244, easing = KY_EASE_OUT))
            pagerPosition = target.toFloat()
            pagerSettling = false
        }
    }

    Box(
        Modifier.fillMaxSize().onGloballyPositioned {
            rootW = it.size.width.toFloat()
            rootH = it.size.height.toFloat()
        }
    ) {
        // The scrim darkens with drawer progress, up to 10% alpha; tapping it closes the drawer.
        Box(
            Modifier.fillMaxSize()
                .background(Color(0.07f, 0.06f, 0.05f, Session.recProg * 0.1f))
                .tapSwallow { RecDrawer.close(scope) }
        )
        // The panel is 72% of the width. At recProg 0 it is shifted left by its full width,
        // off-screen.
        Box(
            Modifier.fillMaxWidth(0.72f).fillMaxHeight()
                .align(Alignment.CenterStart)
                .onGloballyPositioned { panelW = it.size.width.toFloat() }
                .graphicsLayer { translationX = -panelW * (1f - Session.recProg) }
                .clip(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp))
                .glassMaterial(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp), drawer = true)
                .tapSwallow { menuId = "" }
        ) {
            Box(Modifier.fillMaxSize().clipToBounds()) {
                Column(
                    Modifier.fillMaxSize().graphicsLayer {
                        // The records column slides out left as the trash page comes in, and is
                        // hidden once the trash fully covers it.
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
                                // requireUnconsumed = false lets a page drag begin on rows whose
                                // tap detectors already handled the down. Permission is checked
                                // once, at the down.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                if (!canPageByGesture || panelW <= 0f) return@awaitEachGesture
                                // The drag is measured from the settled page. A drag that
                                // interrupts a settle is therefore relative to its target, not to
                                // the current offset.
                                val startPage = settledPage.toFloat()
                                var dragX = 0f
                                var dragging = false
                                while (true) {
                                    // Only the first finger is followed; the gesture ends when it
                                    // lifts or leaves the event.
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    dragX += change.position.x - change.previousPosition.x
                                    // Nothing moves until touchSlop is passed, so taps and long
                                    // presses on rows still work. Once claimed, any running settle
                                    // and the record menu are dropped.
                                    if (!dragging && abs(dragX) > viewConfiguration.touchSlop) {
                                        dragging = true
                                        pagerJob?.cancel()
                                        pagerSettling = false
                                        menuId = ""
                                    }
                                    if (dragging) {
                                        // Dragging left advances. Example: panelW 300, dragX -150
                                        // from page 0 gives 0 + 150/300 = 0.5.
                                        pagerPosition = (startPage - dragX / panelW).coerceIn(0f, 1f)
                                        // Consumed so other detectors treat the movement as taken
                                        // by the pager.
                                        change.consume()
                                    }
                                }
                                // Past the midpoint lands on page 1, otherwise on page 0. A
                                // gesture that never passed the slop leaves the pager alone.
                                if (dragging) settlePage(if (pagerPosition > 0.5f) 1 else 0)
                            }
                        }
                    ) {
                        RecordPagerTabs(rules.size, pagerPage) { settlePage(it) }
                        Spacer(Modifier.height(8.dp))
                        Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                            // Page 0: records
                            Box(
                                Modifier.fillMaxSize().graphicsLayer {
                                    translationX = -pagerPage * pageWidth
                                    // Before the width is known both pages sit at offset 0, so
                                    // only the settled page is shown.
                                    alpha = if (pageWidth > 0f || settledPage == 0) 1f else 0f
                                }
                            ) {
                                if (detail != null) {
                                    Box(Modifier.fillMaxSize()) {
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
                                        // A header is emitted whenever the day differs from the
                                        // previous row, so rows that are not grouped by day get
                                        // repeated headers. The index in the key keeps those keys
                                        // unique.
                                        var lastDay: String? = null
                                        shown.forEachIndexed { index, rec ->
                                            val id = rec["id"] ?: ""
                                            // The first ten characters of "t" form the day; a
                                            // missing "t" groups under an empty header.
                                            val day = (rec["t"] ?: "").take(10)
                                            // One date header per day
                                            if (day != lastDay) {
                                                item(key = "d-$index-$day") {
                                                    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
                                                        Text(day, fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                                                    }
                                                }
                                                lastDay = day
                                            }
                                            // Blank ids fall back to an index key so the item
                                            // still gets a distinct key.
                                            item(key = "r-" + id.ifBlank { "missing-$index" }) {
                                                var rowCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
                                                Column(
                                                    Modifier.fillMaxWidth()
                                                        .onGloballyPositioned { rowCoordinates = it }
                                                        .pointerInput(id) {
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
                                        item { Spacer(Modifier.height(24.dp)) }
                                    }
                                }
                            }
                            // Page 1: rules
                            Box(
                                Modifier.fillMaxSize().graphicsLayer {
                                    translationX = (1f - pagerPage) * pageWidth
                                    // Same rule as page 0: with no width, only the settled page is
                                    // visible.
                                    alpha = if (pageWidth > 0f || settledPage == 1) 1f else 0f
                                }
                            ) {
                                if (rule != null) {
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
                    // The bottom bar is hidden while a record detail is open on page 0.
                    if (settledPage != 0 || detail == null) {
                        // Dragging the bottom bar to the left closes the drawer.
                        Column(
                            Modifier.fillMaxWidth().pointerInput(Unit) {
                                // These locals live across gestures in this pointerInput block, so
                                // onDragStart resets them.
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
                                            // Releasing after dragging more than 32% of the panel
                                            // width closes; otherwise the drawer springs back
                                            // open.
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
                                    // Only a leftward drag starts closing; once started, dragging
                                    // back right reopens proportionally. Example: panelW 300,
                                    // startProg 1, dragX -90 gives 0.7.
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
                                            // The menu, keyboard and card selection are cleared
                                            // before switching to the trash page.
                                            menuId = ""
                                            dismissIme()
                                            CardSelection.cancel()
                                            RecDrawer.openTrash()
                                        }
                                        .padding(horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("\u56de\u6536\u7ad9 \u00b7 " + deleted.size + " \u5219", fontSize = 11.5f, color = KY_DIM2, lineHeight = 18f)
                                    Spacer(Modifier.weight(1f))
                                    RecordDrawerGlyph("enter")
                                }
                            }
                            Row(
                                Modifier.fillMaxWidth().height(48.dp).tapNoIndication {
                                    // The drawer starts closing before settings open.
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
                // The trash page stays composed while it animates out, until progress nears 0.
                if (trashOpen || trashProg > 0.001f) {
                    Box(
                        Modifier.fillMaxSize()
                            .graphicsLayer {
                                translationX = (1f - trashProg) * panelWidth
                                // Hidden until the width is known; otherwise a zero offset would
                                // cover the records page mid-slide.
                                alpha = if (panelWidth > 0f || trashProg >= 1f) 1f else 0f
                            }
                            .tapSwallow {}
                    ) {
                        RecordsTrashPage(deleted, { RecDrawer.leaveTrash() }, { refresh++ })
                    }
                }
                // Swallow taps while the trash page slides.
                if (trashMoving) {
                    Box(Modifier.fillMaxSize().tapSwallow {})
                }
                // The menu is suppressed while the trash is open or moving. It is looked up in the
                // filtered list, so a record filtered out closes its menu.
                val menuRecord = if (!trashOpen && !trashMoving && menuId.isNotBlank()) {
                    shown.firstOrNull { it["id"] == menuId }
                } else {
                    null
                }
                if (menuRecord != null) {
                    // Menu height tracks the item count below: 41dp per row plus 8dp for the 4dp
                    // top and bottom padding. The extra row only appears when "ans" is "model".
                    val menuRows = if (menuRecord["ans"] == "model") 6 else 5
                    val menuWidth = 150.dp
                    val menuWidthPx = with(density) { menuWidth.toPx() }
                    val menuHeightPx = with(density) { (menuRows * 41f + 8f).dp.toPx() }
                    val menuGapPx = with(density) { 6.dp.toPx() }
                    // The upper bound is floored at 8dp so it never falls below the lower one;
                    // coerceIn throws when max < min, which would happen if the root were narrower
                    // than the menu plus margins. When anchored right, the menu's right edge sits
                    // at the press point; otherwise its left edge sits 6dp left of it.
                    val menuLeft = (if (menuAnchorRight) menuX - menuWidthPx else menuX - with(density) { 6.dp.toPx() })
                        .coerceIn(
                            with(density) { 8.dp.toPx() },
                            (rootW - menuWidthPx - with(density) { 8.dp.toPx() }).coerceAtLeast(with(density) { 8.dp.toPx() })
                        )
                    val menuBelow = menuY + menuGapPx
                    // Open upwards when the menu would run past the bottom edge.
                    val flipUp = rootH > 0f && menuBelow + menuHeightPx + with(density) { 10.dp.toPx() } > rootH
                    val menuTop = if (flipUp) {
                        (menuY - menuHeightPx - menuGapPx).coerceAtLeast(with(density) { 10.dp.toPx() })
                    } else {
                        menuBelow
                    }
                    // Keyed on menuId so a new menu starts at 0 and animates in again; the effect
                    // flips it to 1 after the first composition.
                    var menuShown by remember(menuId) { mutableStateOf(false) }
                    LaunchedEffect(menuId) {
                        menuShown = true
                    }
                    val menuAnim by animateFloatAsState(
                        if (menuShown) 1f else 0f,
                        tween(durationMillis = 170, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f))
                    )
                    // Composed before the menu column so the menu draws above it; any tap outside
                    // the menu closes it.
                    Box(Modifier.fillMaxSize().tapSwallow { menuId = "" })
                    Column(
                        Modifier.width(menuWidth)
                            .offset(with(density) { menuLeft.toDp() }, with(density) { menuTop.toDp() })
                            .graphicsLayer {
                                alpha = menuAnim
                                // Starts 6dp away from the anchor (below when opening downward,
                                // above when flipped) and slides toward it as it fades in.
                                translationY = (1f - menuAnim) * (if (flipUp) -6f else 6f) * density.density
                            }
                            .clip(RoundedCornerShape(12.dp))
                            .glassMaterial(RoundedCornerShape(12.dp), popup = true)
                            .padding(vertical = 4.dp)
                    ) {
                        MenuItem("\u770b\u8fd9\u4e00\u5366") {
                            detailId = menuRecord["id"] ?: ""
                            menuId = ""
                        }
                        MenuItem("\u5e94\u9a8c") {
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
                            MenuItem("\u63a5\u7740\u95ee") {
                                detailId = menuRecord["id"] ?: ""
                                menuId = ""
                            }
                        }
                        MenuItem("\u590d\u5236\u65ad\u8f9e") {
                            val duanci = menuRecord["duanci"] ?: ""
                            if (duanci.isNotEmpty()) {
                                // Copying is skipped for an empty duanci or when no copy handler
                                // is set; the message is shown either way.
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
