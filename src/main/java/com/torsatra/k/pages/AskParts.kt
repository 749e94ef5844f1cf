/*
 * Builds the question-entry controls and the tap modifiers they use, keeping all input in the
 * shared Session object rather than in local models. A three-way segmented control (ModeSeg) picks
 * the casting mode through setAskMode, which stashes or restores typed numbers, reloads
 * clock-derived numbers and resets flags in a fixed order. DetailPanel shows inputs for the
 * current mode: date pills or three number steppers, plus an hour-branch pill and a hint from
 * miniText. Pills only set Session.picker; AskPicker watches that value and slides up a bottom
 * sheet of pickerItems. applyPick writes a chosen id back into Session and clears picker, which
 * closes the sheet.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.foundation.gestures.PressGestureScope
import com.tencent.kuikly.compose.ui.geometry.Offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.torsatra.k.judge.ClockNums
import com.torsatra.k.judge.ZHI
import com.torsatra.k.judge.clockNums
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.requiredHeight
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.foundation.text.KeyboardActions
import com.tencent.kuikly.compose.foundation.text.KeyboardOptions
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.input.ImeAction
import com.tencent.kuikly.compose.ui.unit.sp
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.ui.graphics.GraphicsLayerScope

private suspend fun PressGestureScope.tapNoIndicationPress(
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
    }
}

private suspend fun PressGestureScope.tapPressablePress(cp: State<(Boolean) -> Unit>, offset: Offset) {
    cp.value(true)
    try {
        tryAwaitRelease()
    } finally {
        cp.value(false)
    }
}

/**
 * Full panel heights in dp: BG_H for BgFold's background field and DT_H for DetailPanel. Each is
 * both the target of the height animation and the inner requiredHeight, so the content keeps its
 * full size while the outer box grows from 0.
 */
internal const val BG_H = 92f
internal const val DT_H = 192f

// ─── 取卦入口 ───
// mode → 说明文案
private val MODE_HINT = mapOf(
    "clock" to "时间取数",
    "time"  to "月日时",
    "num"   to "报数",
)
/**
 * Label shown at the top of DetailPanel, looked up by Session.mode; a mode missing from the map
 * shows an empty line.
 */
internal val CAST_LB = mapOf(
    "clock" to "当前时间自动取数（时 · 分十位 · 分个位）",
    "time"  to "日期（公历，自动换算农历）· 起卦时辰",
    "num"   to "随口报三个数（1–9，可重复）· 起卦时辰",
)
// 分类可选项：id → 名称。
internal val CAT_OPTS: List<Pair<String, String>> = listOf(
    "auto"     to "事类·自动",
    "marriage" to "婚姻 · 感情",
    "preg"     to "求子 · 孕产",
    "money"    to "财运 · 投资 · 借贷",
    "work"     to "工作 · 事业 · 选择",
    "ill"      to "疾病 · 健康 · 灾祸",
    "lost"     to "失物 · 寻人",
    "travel"   to "出行 · 行人",
    "law"      to "官司 · 是非 · 骗局",
    "exam"     to "考试 · 比赛 · 名次",
    "weather"  to "天气 · 天象",
)

// 胶囊动画曲线：位置 / 宽度（宽度带一点回弹）。
private val EASE_PILL_L = CubicBezierEasing(0.3f, 0.9f, 0.25f, 1f)
private val EASE_PILL_W = CubicBezierEasing(0.2f, 1.28f, 0.4f, 1f)

/**
 * Each tap modifier here installs pointerInput(Unit), whose gesture block is never restarted
 * across recompositions. rememberUpdatedState lets that long-lived block call the newest onTap
 * instead of the one captured on first composition.
 */
@Composable
fun Modifier.tapSwallow(onTap: () -> Unit = {}): Modifier {
    val cur = rememberUpdatedState(onTap)
    return this.pointerInput(Unit) {
        detectTapGestures(onTap = { cur.value() })
    }
}

// 无波纹点按：按下时轻微缩小、变淡。
@Composable
fun Modifier.tapNoIndication(onTap: () -> Unit): Modifier {
    val cur = rememberUpdatedState(onTap)
    var pressed by remember { mutableStateOf(false) }

    // Press and release use different durations because durationMillis is read when the target
    // flips: 90 ms to shrink to 0.965 on press, and 130 ms to return to 1 on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = tween(
            durationMillis = if (pressed) 90 else 130,
            easing = KY_EASE_OUT,
        )
    )
    // 按下时轻轻淡下，保持"无波纹"的安静反馈。
    val alpha by animateFloatAsState(
        targetValue = if (pressed) 0.82f else 1f,
        animationSpec = tween(
            durationMillis = if (pressed) 90 else 130,
            easing = KY_EASE_OUT,
        )
    )
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            this.alpha = alpha
        }
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    pressed = true
                    try {
                        // awaitRelease throws when the gesture is cancelled, so the finally block
                        // is what sets pressed back to false in both cases and keeps the shrunk,
                        // faded look from sticking.
                        awaitRelease()
                    } finally {
                        pressed = false
                    }
                },
                onTap = { cur.value() },
            )
        }
}

/**
 * Like tapNoIndication but with no built-in visuals. onPress(true) fires on touch down and
 * onPress(false) on release or cancellation, so the caller can drive its own pressed style; onTap
 * fires only on a completed tap.
 */
@Composable
fun Modifier.tapPressable(onPress: (Boolean) -> Unit, onTap: () -> Unit): Modifier {
    val cp = rememberUpdatedState(onPress)
    val ct = rememberUpdatedState(onTap)
    return this.pointerInput(Unit) {
        detectTapGestures(
            onPress = {
                cp.value(true)
                try {
                    awaitRelease()
                } finally {
                    cp.value(false)
                }
            },
            onTap = { ct.value() },
        )
    }
}

// ═══════════════════════════════════════════════════════════════
// 公共部件
// ═══════════════════════════════════════════════════════════════

// 点击调 onTap；长按时若传了 onTapAt 则把长按坐标交给它，否则调 onLongPress。

@Composable
fun Modifier.tapOrLongPress(onTap: () -> Unit, onLongPress: () -> Unit, onTapAt: ((Offset) -> Unit)? = null): Modifier {
    val tap by rememberUpdatedState(onTap)
    val lp by rememberUpdatedState(onLongPress)
    val tapAt by rememberUpdatedState(onTapAt)
    // The long-press handler copies tapAt into a local because a delegated property cannot be
    // smart-cast after a null check.
    return pointerInput(Unit) {
        detectTapGestures(
            onTap = { tap() },
            onLongPress = { pos ->
                val at = tapAt
                if (at != null) at(pos) else lp()
            }
        )
    }
}

/** 按系统时区的当前时间取时钟数 */
private fun nowClock(): ClockNums = clockNums(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))

/**
 * Hour-branch index for a mode. Month-day-hour mode keeps its own manual pick in ziH1 and every
 * other mode shares ziH2. Until the matching touch flag is set, the value follows the current
 * system time.
 */
fun ziNow(mode: String): Int =
    if (mode == "time") (if (Session.ziTouchH1) Session.ziH1 else nowClock().zi)
    else (if (Session.ziTouchH2) Session.ziH2 else nowClock().zi)

/**
 * Overwrites Session's numbers with the three clock-derived digits, but only in clock mode and
 * only while numManual is false, so values the user typed survive.
 */
fun refreshClockNums() {
    if (Session.mode != "clock" || Session.numManual) return
    val n = nowClock()
    Session.setNums(n.nums.map { it.toString() })
}

/**
 * Order matters here. The stash is read from the old mode's numbers before anything overwrites
 * them, and Session.mode is assigned before refreshClockNums, which returns early unless the mode
 * is already clock. Example: num → clock saves the typed numbers, clears numManual, then loads
 * clock digits; a later clock → num restores the saved three, or three empty strings.
 */
fun setAskMode(m: String) {
    dismissIme()                             // 切次不能带着键盘；换内容前先收
    val old = Session.mode
    // 切走数字模式时存下当前数字，切回时原样恢复（没存过就给三个空位）
    if (old == "num" && m != "num") Session.numsStash = Session.nums()
    if (old != "num" && m == "num") Session.setNums(Session.numsStash ?: listOf("", "", ""))
    Session.mode = m
    if (m != "clock") Session.numManual = false      // 切走时钟模式=清回自动
    if (m != old && m == "num") { Session.detailOpen = true; Session.detailManual = false }   // 切进数字=卦象打开+回自动
    if (m == "clock") refreshClockNums()             // 切过来就读；手动态不改数
    Session.errOn = false
}

/**
 * Returns the hint under DetailPanel. For num and time it is fixed text; for clock it reads the
 * time on every call, so the numbers shown come from the same clockNums result that
 * refreshClockNums loads.
 */
fun miniText(mode: String): String {
    if (mode == "num") return "报完不要改；报了 0 当 10 取，报了两位数也不重报。记得选起卦时辰。"
    if (mode == "time") return "测比赛、考试、事故等有明确官方时间的事，把日期填成事件发生的时间再起卦。"
    // 时钟模式：说明当前按手动数字还是按当前时间起卦
    val n = nowClock()
    // Only the minutes are padded, so 9 hours 5 minutes renders as 9:05.
    fun pad(x: Int) = if (x < 10) "0$x" else "$x"
    return if (Session.numManual)
        "手动取数：按 ${Session.nums().joinToString(" / ")} 起卦 · ${ZHI[n.zi - 1]}时（收起九数就回到自动）"
    else "时间取数：现在是 ${n.hh}:${pad(n.mm)} ⇒ 按 ${n.nums.joinToString(" / ")} 起卦 · ${ZHI[n.zi - 1]}时（软件自动读取，起卦以当时为准）"
}

/**
 * Pill-style mode selector. Each SegItem reports its root-space left edge and width into
 * cellLX/cellW, and the Row reports its own root x into trackOriginX; the pill's offset is a
 * cell's left edge minus that origin. Until all three cells and the origin are measured (haveGeo),
 * the pill has zero width and dragging is off.
 */
@Composable
fun ModeSeg() {
    val s = Session
    val mode = s.mode
    // Selected cell index: time → 1, num → 2, any other mode → 0; modeOf maps back the other way.
    val active = if (mode == "time") 1 else if (mode == "num") 2 else 0
    val cellLX = remember { mutableStateListOf(-1f, -1f, -1f) }
    val cellW = remember { mutableStateListOf(0f, 0f, 0f) }
    val trackOriginX = remember { mutableStateOf(-1f) }
    val haveGeo = trackOriginX.value >= 0f && (0..2).all { cellLX[it] >= 0f && cellW[it] > 0f }
    val pillL = remember { Animatable(0f) }
    val pillW = remember { Animatable(0f) }
    val d = LocalDensity.current
    val target = if (haveGeo) cellLX[active] - trackOriginX.value else 0f
    val targetW = if (haveGeo) cellW[active] else 0f
    // The first placement snaps because pillW is still 0, so the pill does not grow in from the
    // left edge. Later changes animate the left edge and the width in parallel child coroutines.
    LaunchedEffect(active, haveGeo, target, targetW) {
        if (!haveGeo || targetW <= 0f) return@LaunchedEffect
        if (pillW.value > 0f) { launch { pillL.animateTo(target) }; launch { pillW.animateTo(targetW) } }
        else { pillL.snapTo(target); pillW.snapTo(targetW) }
    }
    val rowW = remember { mutableStateOf(0f) }
    // 拖动状态（用户拖 = 1:1 跟手 + 橡皮筋，松手按规则吸附，并把模式生效给 session）
    val dragL = remember { mutableStateOf<Float?>(null) }
    val dragW = remember { mutableStateOf<Float?>(null) }
    val dragOR = remember { mutableStateOf(0f) }
    val modeScope = rememberCoroutineScope()
    val modeSettleJob = remember { mutableStateOf<Job?>(null) }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .glassMaterial(RoundedCornerShape(999.dp), control = true)
            .padding(2.dp)
            .onGloballyPositioned { c -> rowW.value = c.size.width.toFloat()
                // 上下边 y → Session.segY0/segY1
                val y = c.localToRoot(Offset.Zero).y; Session.segY0 = y; Session.segY1 = y + c.size.height }
            .pointerInput(haveGeo, rowW.value) { if (!haveGeo) return@pointerInput
                // 拖滑块选时间取数/月日时/报数；松手吸附到最近的一项
                var l0 = 0f; var w0 = 0f
                // The gesture block is keyed on haveGeo and rowW, so it restarts once geometry
                // exists and again when the track width changes. On release, the cell whose centre
                // is nearest the pill's centre wins, its mode is applied and the pill springs to
                // it; a cancelled drag springs back to the current mode's cell.
                detectHorizontalDragGestures(
                    onDragStart = { _ -> modeSettleJob.value?.cancel(); l0 = pillL.value; w0 = pillW.value; dragL.value = l0; dragW.value = w0; dragOR.value = 0f },
                    onDragEnd = {
                        val curX = dragL.value ?: l0; val curW = dragW.value ?: w0
                        val cx = curX + curW / 2f
                        var best = 0; var bestD = Float.MAX_VALUE
                        for (i in 0..2) { val c = cellLX[i] - trackOriginX.value + cellW[i] / 2f; val dd = kotlin.math.abs(c - cx); if (dd < bestD) { best = i; bestD = dd } }
                        setAskMode(modeOf(best))
                        ModeSegSettlePill(modeScope, modeSettleJob, dragL, dragW, dragOR, pillL, pillW, cellLX[best] - trackOriginX.value, cellW[best]) },
                    onDragCancel = { val cur = Session.mode; val a = if (cur == "time") 1 else if (cur == "num") 2 else 0; ModeSegSettlePill(modeScope, modeSettleJob, dragL, dragW, dragOR, pillL, pillW, cellLX[a] - trackOriginX.value, cellW[a]) },
                ) { ch, dx ->
                // 跟手拖动：宽度随拖动距离拉长（最多 0.62 倍），左边界限制在行内
                    if (w0 <= 0f) return@detectHorizontalDragGestures
                    // Worked example with w0 = 80 and total drag f = 100: r = min(42, 49.6) = 42,
                    // newW = 122 and newL = l0 + 58. The right edge then sits at l0 + 180 and
                    // tracks the finger while the left edge trails. For f = -100 the left edge
                    // moves to l0 - 100 and the right edge trails instead.
                    dragOR.value = dragOR.value + dx; val f = dragOR.value
                    val r = minOf(kotlin.math.abs(f) * 0.42f, w0 * 0.62f)
                    val newW = w0 + r
                    val newL = if (f >= 0f) (l0 + w0 + f - newW) else (l0 + f)
                    // maxL is floored at 0 so that coerceIn still gets a valid range when the
                    // stretched pill is wider than the row.
                    val maxL = ((rowW.value - newW) - 4f).coerceAtLeast(0f)
                    val nl = newL.coerceIn(0f, maxL)
                    dragW.value = newW
                    dragL.value = nl
                }
            },
        ) {
            // 拖动时按拉长比例压扁滑块（最多 80%）
            val du = if (dragW.value != null && pillW.value > 0f) ((dragW.value!! - pillW.value) / pillW.value).coerceIn(0f, 0.80f) else 0f
            // du is the stretch ratio. With pillW 80 and dragW 122 it is 0.525, so scaleY below
            // becomes 1 - 0.0525 ≈ 0.95; the 0.80 cap limits the squash to 8%.
            val ldp = with(d) { (dragL.value ?: pillL.value).toDp() }; val wdp = with(d) { (dragW.value ?: pillW.value).toDp() }
            // 滑块：平移 + 压扁
            Box(modifier = Modifier.offset(x = ldp).width(wdp).height(32.dp)
                .graphicsLayer { scaleY = 1f - du * 0.10f }
                .clip(RoundedCornerShape(999.dp)).background(veil(0.46f))
            )
            // Reports the Row's root x. Subtracting it from each cell's root x gives offsets in
            // the same space as the pill, which sits in the same padded box.
            Row(modifier = Modifier.onGloballyPositioned { c -> trackOriginX.value = c.localToRoot(Offset.Zero).x },
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A tap only calls setAskMode; the pill then moves through the LaunchedEffect
                // above, because active changes.
                SegItem("时间取数", 0, active == 0, cellLX, cellW) { setAskMode("clock") }
                SegItem("月日时", 1, active == 1, cellLX, cellW) { setAskMode("time") }
                SegItem("报数", 2, active == 2, cellLX, cellW) { setAskMode("num") }
            }
    }
}

private fun getFirstFloatState(state: MutableState<Float>): Float = state.value
private fun setFirstFloatState(state: MutableState<Float>, f: Float): Unit = run { state.value = f }
private fun getSecondFloatState(state: MutableState<Float>): Float = state.value
private fun setSecondFloatState(state: MutableState<Float>, f: Float): Unit = run { state.value = f }
private fun getDragD(state: MutableState<Float>): Float = state.value

/* 把拖拽中的左缘与宽度以弹簧动画送到目标值，再把 pillL/pillW snap 到目标并清空拖拽态；没有拖拽值时直接清空拖拽态。 */
internal fun ModeSegSettlePill(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    dragL: MutableState<Float?>,
    dragW: MutableState<Float?>,
    dragD: MutableState<Float>,
    pillL: Animatable<Float, AnimationVector1D>,
    pillW: Animatable<Float, AnimationVector1D>,
    toL: Float, toW: Float,
) {
    // Cancelling the earlier settle job first keeps two springs from writing dragL/dragW at once,
    // for example when a new drag ends before the previous pill has landed.
    job.value?.cancel()
    val fromL = dragL.value
    val fromW = dragW.value
    if (fromL != null && fromW != null) {
        val spec = spring<Float>(dampingRatio = 0.86f, stiffness = 220f, visibilityThreshold = 0.5f)
        // Fresh Animatables start from the drag values, and their frames are copied into
        // dragL/dragW, which ModeSeg draws in place of pillL/pillW. Only the left-edge spring is
        // awaited before pillL and pillW snap to the target, so after the drag state is cleared
        // the pill is drawn at the same spot.
        job.value = scope.launch {
            val l = Animatable(fromL); val w = Animatable(fromW)
            launch { w.animateTo(toW, spec) { dragW.value = value } }
            l.animateTo(toL, spec) { dragL.value = value }
            pillL.snapTo(toL); pillW.snapTo(toW)
            dragL.value = null; dragW.value = null; dragD.value = 0f
        }
        return
    }
    // With no drag values there is nothing to animate; the pill keeps whatever pillL/pillW already
    // hold.
    dragL.value = null; dragW.value = null; dragD.value = 0f
}

/* 分段项：把自身在根坐标中的左缘和宽度写入 xs/widths 的第 index 项。 */
@Composable
internal fun SegItem(label: String, index: Int, selected: Boolean, xs: MutableList<Float>, widths: MutableList<Float>, onClick: () -> Unit) {
    // Both lists are snapshot state lists owned by ModeSeg, so each write here recomposes it; once
    // all three cells and the Row have reported, haveGeo turns true.
    Box(modifier = Modifier.onGloballyPositioned({ xs[index] = it.localToRoot(Offset.Zero).x; widths[index] = it.size.width.toFloat() }).padding(horizontal = 10.0.dp, vertical = 6.5.dp).tapNoIndication { onClick() }, contentAlignment = Alignment.TopStart) { Text(text = label, fontSize = 13.5f, color = if (selected) KY_INK else KY_DIM, fontWeight = if (selected) 600 else 400, lineHeight = 19.0f) }
}

@Composable
fun BgFold() {
    // Collapsible supplementary-background fold.
    // The open flag (Session.bgOpen) and bg text (Session.bg) live in Session,
    // so collapsing the fold never loses the text. Opening reveals an 84dp
    // field with a placeholder; closing keeps `bg` intact.
    // Chevron rotates 90deg open / 0 closed, ease-out 220ms.
    val rot by animateFloatAsState(if (Session.bgOpen) 90f else 0f, tween(220, easing = KY_EASE_OUT))
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header row (tappable): animated chevron + "补充背景（选填，越具体越准）"
        Row(modifier = Modifier.fillMaxWidth()
            .tapNoIndication {
                Session.bgOpen = !Session.bgOpen
            },
            verticalAlignment = Alignment.CenterVertically) {
            Text("▸", color = KY_DIM2, fontSize = 11f, lineHeight = 18f,
                modifier = Modifier.graphicsLayer { rotationZ = rot })
            Spacer(Modifier.width(7.dp))
            Text("补充背景（选填，越具体越准）", color = KY_DIM2, fontSize = 14f)
        }
        // Animated expand (260ms) for the panel.
        val h by animateFloatAsState(if (Session.bgOpen) BG_H else 0f, tween(260, easing = KY_EASE_OUT))
        // Below 0.5 dp the panel is skipped entirely, so a closed fold composes no text field.
        if (h > 0.5f) {
            // The animated height clips the fixed-height panel.
            Box(modifier = Modifier.fillMaxWidth().height(h.dp).clipToBounds()) {
                Column(modifier = Modifier.fillMaxWidth().requiredHeight(BG_H.dp)) {
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The placeholder is composed first in the same Box, so it sits under the
                        // text field and disappears as soon as bg holds any character.
                        if (Session.bg.isEmpty()) {
                            Text("相关的实际情况。例如：已婚；对方是同事；面试是下周三；猫上次在阳台丢的。",
                                color = KY_DIM2, fontSize = 13f, lineHeight = 20f)
                        }
                        BasicTextField(value = Session.bg, onValueChange = { Session.bg = it },
                            modifier = Modifier.fillMaxWidth().height(84.dp),
                            textStyle = TextStyle(color = KY_INK, fontSize = 13.sp, lineHeight = 20.sp),
                            cursorBrush = SolidColor(KY_INK))
                    }
                }
            }
        }
    }
}

/** Persistent bottom input + CTA. */
@Composable
private fun BottomBar(onSubmit: () -> Unit) {
    // Outer padding around the whole row keeps it off the bottom edge.
    val len = Session.q.length
    // The field is 96 dp tall for up to 18 characters and 136 dp beyond that; expanded mode also
    // moves the row's content alignment from centred to bottom.
    Row(modifier = Modifier.fillMaxWidth()
        .padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Expand/shrink — purely state-bound (width/height/background).
        // 160dp is the open ceiling.
        val taExpanded = len > 18
        // Default grows +20 over the 76dp base; expanded grows +60 instead
        // (clamped to the 160 ceiling).
        val taHeightDp = (if (taExpanded) 76 + 60 else 76 + 20).coerceAtMost(160)
        Row(modifier = Modifier
            .weight(1f)
            .height(taHeightDp.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(KY_SURFACE)
            .padding(top = 10.5.dp, start = 16.dp, end = 12.dp, bottom = 10.5.dp),
            verticalAlignment = if (taExpanded) Alignment.Bottom else Alignment.CenterVertically) {
            Box(modifier = Modifier.fillMaxWidth()) {
                if (Session.q.isEmpty()) {
                    Text("输入你想问的，问得越具体结论越准",
                        color = KY_DIM2, fontSize = 15f, maxLines = 1)
                }
                // The keyboard's send action submits.
                BasicTextField(value = Session.q, onValueChange = { Session.q = it },
                    textStyle = TextStyle(color = KY_INK, fontSize = 15.sp, lineHeight = 22.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSubmit() }),
                    modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.width(10.5.dp))
        // CTA pill built from Box+Text; its width is a constant.
        Box(modifier = Modifier
            .width(104.dp)
            .height(47.5.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (Session.q.isEmpty()) KY_DIM2 else KY_OK)
            .tapNoIndication { if (Session.q.isNotEmpty()) onSubmit() },
            contentAlignment = Alignment.Center) {
            // With an empty question the button shows a KY_DIM2 background with KY_WARN text and
            // ignores taps; once there is text it switches to KY_OK and a tap submits.
            Text("✦ 推演", color =
                if (Session.q.isEmpty()) KY_WARN else Color(0xFF052E1C), fontSize = 15f)
        }
    }
}

/**
 * Expandable panel driven by Session.detailOpen over 280 ms. Month-day-hour mode shows year, month
 * and day pills, and every other mode shows three number steppers. Every pill just sets
 * Session.picker, which AskPicker reacts to.
 */
@Composable
fun DetailPanel() {
    val detailHPt by animateFloatAsState(
        targetValue = if (Session.detailOpen) DT_H else 0.0f,
        animationSpec = tween(280, easing = KY_EASE_OUT)
    )
    // Nothing is drawn while the panel is (almost) collapsed.
    if (detailHPt > 0.5f) {
        Box(modifier = Modifier.fillMaxWidth().height(detailHPt.dp).clipToBounds()) {
            Column(modifier = Modifier.fillMaxWidth().requiredHeight(DT_H.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Spacer(modifier = Modifier.height(10.dp))
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
                Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    val str = CAST_LB[Session.mode] ?: ""
                    Text(str, fontSize = 11.5f, color = KY_DIM2, lineHeight = 17.0f)
                    Spacer(modifier = Modifier.height(10.dp))
                    if (Session.mode == "time") {
                        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            val s = "${Session.dtYear} 年"
                            PickerPill(s, 86.0f, { Session.picker = "year" })
                            Spacer(modifier = Modifier.width(6.dp))
                            val s2 = "${Session.dtMonth} 月"
                            PickerPill(s2, 70.0f, { Session.picker = "month" })
                            Spacer(modifier = Modifier.width(6.dp))
                            val s3 = "${Session.dtDay} 日"
                            PickerPill(s3, 70.0f, { Session.picker = "day" })
                        }
                    } else {
                        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            NumStep(0)
                            Spacer(modifier = Modifier.width(6.dp))
                            NumStep(1)
                            Spacer(modifier = Modifier.width(6.dp))
                            NumStep(2)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text("起卦时辰", fontSize = 12.0f, color = KY_DIM2, lineHeight = 18.0f)
                        Spacer(modifier = Modifier.width(8.dp))
                        // ZHI is indexed from 0, while ziNow counts from 1.
                        val s4 = ZHI[ziNow(Session.mode) - 1].toString() + "时"
                        PickerPill(s4, 78.0f, { Session.picker = "zi" })
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(miniText(Session.mode), fontSize = 11.5f, color = KY_DIM2, lineHeight = 18.0f, maxLines = 3)
                }
            }
        }
    }
}

/** 胶囊钮：显示当前年 / 月 / 日 / 时辰，点开底部选择器。 */
@Composable
private fun PickerPill(label: String, widthDp: Float, onClick: () -> Unit) {
    Box(
        Modifier.width(widthDp.dp).height(34.dp).clip(RoundedCornerShape(999.dp))
            .glassMaterial(RoundedCornerShape(999.dp), control = true).tapNoIndication { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = 14f, color = KY_INK, lineHeight = 20f, maxLines = 1)
    }
}

/**
 * One stepper for number i. getOrElse shows an empty field with the dash placeholder when Session
 * holds fewer than i + 1 numbers.
 */
@Composable
internal fun NumStep(i: Int) {
    val s = Session.nums().getOrElse(i) { "" }
    Row(
        Modifier.clip(RoundedCornerShape(999.dp)).glassMaterial(RoundedCornerShape(999.dp), control = true),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Box(Modifier.width(30.dp).height(34.dp).tapNoIndication { stepNum(i, -1) }, contentAlignment = Alignment.Center) {
            Text("−", color = KY_DIM, fontSize = 15f, lineHeight = 20f)
        }
        Box(Modifier.width(46.dp).height(34.dp), contentAlignment = Alignment.TopStart) {
            // Placeholder dash while the field is empty
            if (s.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("—", color = KY_DIM2, fontSize = 15f, lineHeight = 20f)
            }
            val st = TextStyle(color = KY_INK, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
            // Typed input keeps only digits, and only the first two: "a1b23" becomes "12". Any
            // edit in clock mode sets numManual, which stops refreshClockNums from overwriting the
            // value.
            BasicTextField(
                value = s,
                onValueChange = {
                    // Keep at most two digits
                    val f = it.filter(Char::isDigit).take(2)
                    val l = Session.nums().toMutableList(); l[i] = f; Session.setNums(l)
                    if (Session.mode == "clock") Session.numManual = true
                },
                modifier = Modifier.fillMaxSize(),
                textStyle = st,
                singleLine = true,
                cursorBrush = SolidColor(KY_INK)
            )
        }
        Box(Modifier.width(30.dp).height(34.dp).tapNoIndication { stepNum(i, +1) }, contentAlignment = Alignment.Center) {
            Text("+", color = KY_DIM, fontSize = 15f, lineHeight = 20f)
        }
    }
}

/** 步进：第 i 个数加减 delta（1–99）；时钟模式下同手填一样转为手动取数。 */
private fun stepNum(i: Int, delta: Int) {
    // An empty or non-numeric entry counts as 0, so both − and + on an empty field give 1 after
    // clamping, and 99 + 1 stays 99.
    val l = Session.nums().toMutableList()
    l[i] = ((l[i].toIntOrNull() ?: 0) + delta).coerceIn(1, 99).toString()
    Session.setNums(l)
    if (Session.mode == "clock") Session.numManual = true
}

/**
 * Bottom sheet for the picker named by Session.picker. kind remembers the last non-null picker, so
 * the sheet keeps its rows while it slides out after picker becomes null. open stays true until
 * the 200 ms exit finishes, and only then does the composable stop drawing. A new picker value
 * restarts the effect and cancels any running animation.
 */
@Composable
fun AskPicker() {
    val open = remember { mutableStateOf(false) }     // 进入/退出开关
    val kind = remember { mutableStateOf("cat") }      // 上次展示的选择器种类
    val progress = remember { Animatable(0f) }         // 弹窗进出 & 滑动的动画进度
    val p = Session.picker
    LaunchedEffect(p) {
        val current = Session.picker
        if (current != null) {
            kind.value = current
            open.value = true
            progress.animateTo(1f, tween(280, easing = KY_EASE_OUT))
        } else if (open.value) {
            progress.animateTo(0f, tween(200, easing = KY_EASE_IN))
            open.value = false
        }
    }
    if (!open.value) return
    val k = kind.value
    // The day list uses the currently chosen year and month. For zi, each row's hour range is (2i
    // + 21) % 24 to (2i - 1) % 24: 1 gives 23–1, 2 gives 1–3 and 12 gives 21–23.
    val items = pickerItems(k)
    val sel = pickerSelected(k)
    // 452 dp exceeds the sheet's 443 dp (52 header + 1 line + 380 list + 10 spacer), so at
    // progress 0 the bottom-aligned sheet lies wholly below the screen edge.
    val dp452px = LocalDensity.current.run { 452.dp.toPx() }

    // The scrim's alpha follows progress up to 0.34; tapping it clears Session.picker, which
    // starts the exit animation.
    Box(Modifier.fillMaxSize()) {
        // 遮罩，点击关闭
        Box(
            Modifier.fillMaxSize()
                .background(Color(0f, 0f, 0f, progress.value * 0.34f))
                .tapSwallow { Session.picker = null }
        )
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .graphicsLayer { translationY = (1f - progress.value) * dp452px }
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(KY_BG),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // sheet__head
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(pickerTitle(k), fontSize = 15f, fontWeight = 500, lineHeight = 22f)
                Spacer(Modifier.weight(1f))
                Text("收起", fontSize = 12.5f, color = KY_DIM2, lineHeight = 20f, modifier = Modifier.tapNoIndication { Session.picker = null })
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
            // sheet__list
            LazyColumn(Modifier.fillMaxWidth().height(380.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
                items(items.size) { i -> AskPickerItem(items, sel, k)(this, i) }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** 公历某月的天数。 */
private fun daysIn(y: Int, m: Int): Int = when (m) {
    // Gregorian leap rule: 2024 and 2000 give 29, and 1900 gives 28.
    2 -> if ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

/** 选择器的选项 (id, 显示名)：年（农历表范围）/ 月 / 日 / 时辰（1..12 = 子..亥），其余为事类。 */
private fun pickerItems(kind: String): List<Pair<String, String>> = when (kind) {
    "year" -> (2020..2040).map { "$it" to "$it 年" }
    "month" -> (1..12).map { "$it" to "$it 月" }
    "day" -> (1..daysIn(Session.dtYear, Session.dtMonth)).map { "$it" to "$it 日" }
    "zi" -> (1..12).map { "$it" to "${ZHI[it - 1]}时 · ${(it * 2 + 21) % 24}–${(it * 2 - 1) % 24} 点" }
    else -> CAT_OPTS
}

/** 当前选中项的 id。 */
private fun pickerSelected(kind: String): String = when (kind) {
    "year" -> "${Session.dtYear}"
    "month" -> "${Session.dtMonth}"
    "day" -> "${Session.dtDay}"
    "zi" -> "${ziNow(Session.mode)}"
    else -> Session.catSel
}

private fun pickerTitle(kind: String): String = when (kind) {
    "year" -> "选择年份"
    "month" -> "选择月份"
    "day" -> "选择日期"
    "zi" -> "起卦时辰"
    else -> "事类"
}

/** 写回所选，收起选择器。时辰按模式分开记（月日时 → ziH1，其余 → ziH2）；换年月后日子不超过当月天数。 */
internal fun applyPick(kind: String, id: String) {
    // Numeric kinds parse the id and fall back to 0 when it is not a number; the category kind
    // stores the id string as it is.
    val v = id.toIntOrNull() ?: 0
    when (kind) {
        "year" -> Session.dtYear = v
        "month" -> Session.dtMonth = v
        "day" -> Session.dtDay = v
        "zi" -> if (Session.mode == "time") { Session.ziH1 = v; Session.ziTouchH1 = true } else { Session.ziH2 = v; Session.ziTouchH2 = true }
        else -> Session.catSel = id
    }
    // Runs after every pick so the chosen day never exceeds the month's length: day 31 followed by
    // month 2 of 2023 becomes 28, and 29 February stays only in leap years.
    Session.dtDay = Session.dtDay.coerceAtMost(daysIn(Session.dtYear, Session.dtMonth))
    // Clearing picker is what closes the sheet, through AskPicker's effect.
    Session.picker = null
}

private fun pickerFlag(state: MutableState<Boolean>) = state.value

private fun setPickerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun pickerText(state: MutableState<String>) = state.value

private fun setPickerText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun applyTranslationY(px: Float, state: Animatable<Float, AnimationVector1D>, scope: GraphicsLayerScope) {
    scope.translationY = px * (1f - state.value)
}

private fun readBgFoldValue(state: State<Float>) = state.value
private fun readBgFoldInnerValue(state: State<Float>) = state.value
private fun readDetailPanelValue(state: State<Float>) = state.value

private fun tapNoIndicationValueA(modeSeg: State<Float>) = modeSeg.value
private fun tapNoIndicationValueB(modeSeg: State<Float>) = modeSeg.value
private fun setModeSegValue(state: MutableState<Float>, value: Float) { state.value = value }
internal fun setModeSegValueAlt(state: MutableState<Float>, value: Float) { state.value = value }
/**
 * Inverse of ModeSeg's active index; any index other than 1 or 2 gives clock.
 */
internal fun modeOf(index: Int): String = if (index == 2) "num" else if (index == 1) "time" else "clock"
