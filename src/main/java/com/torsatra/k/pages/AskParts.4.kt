package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ModeSeg() {
    val s = Session
    val mode = s.mode
    // Any mode other than "time" or "num" maps to the first cell.
    val active = if (mode == "time") 1 else if (mode == "num") 2 else 0
    val cellLX = remember { mutableStateListOf(-1f, -1f, -1f) }
    val cellW = remember { mutableStateListOf(0f, 0f, 0f) }
    val trackOriginX = remember { mutableStateOf(-1f) }
    // All three cells must report a left edge (-1 means not yet measured), a positive width, and a
    // track origin. Until then the pill stays hidden and dragging is off.
    val haveGeo = trackOriginX.value.let { it >= 0f } && (0..2).all { cellLX[it] >= 0f && cellW[it] > 0f }
    val pillL = remember { Animatable(0f) }
    val pillW = remember { Animatable(0f) }
    val d = LocalDensity.current
    // Cell edges and track origin are both root coordinates, so this difference is the cell's left
    // edge inside the Row.
    val target = if (haveGeo) cellLX[active] - trackOriginX.value else 0f
    val targetW = if (haveGeo) cellW[active] else 0f
    LaunchedEffect(active, haveGeo, target, targetW) {
        if (!haveGeo || targetW <= 0f) return@LaunchedEffect
        // A zero width means the pill has never been placed, so it snaps there instead of growing
        // from nothing.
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
                // On release, the pill goes to the cell whose centre is nearest its own centre,
                // and that mode is applied.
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
                    dragOR.value = dragOR.value + dx; val f = dragOR.value
                    // Stretch grows at 0.42 px per px of drag, capped at 0.62 × w0. For example,
                    // w0 = 100 and f = +50 give r = 21 and newW = 121.
                    val r = minOf(kotlin.math.abs(f) * 0.42f, w0 * 0.62f)
                    val newW = w0 + r
                    // Dragging right keeps the right edge on the finger: newL = l0 + 29, so the
                    // right edge sits at l0 + 150. Dragging left moves the left edge instead.
                    val newL = if (f >= 0f) (l0 + w0 + f - newW) else (l0 + f)
                    // Keeps the right edge 4 px inside the row width. This is floored at 0, so a
                    // pill wider than the row pins to the left.
                    val maxL = ((rowW.value - newW) - 4f).coerceAtLeast(0f)
                    val nl = newL.coerceIn(0f, maxL)
                    dragW.value = newW
                    dragL.value = nl
                }
            },
        ) {
            // 拖动时按拉长比例压扁滑块（最多 80%）
            val du = if (dragW.value != null && pillW.value > 0f) ((dragW.value!! - pillW.value) / pillW.value).coerceIn(0f, 0.80f) else 0f
            // While a drag value is set, it overrides the animated pill position and width.
            val ldp = with(d) { (dragL.value ?: pillL.value).toDp() }; val wdp = with(d) { (dragW.value ?: pillW.value).toDp() }
            // 滑块：平移 + 压扁
            Box(modifier = Modifier.offset(x = ldp).width(wdp).height(32.dp)
                .graphicsLayer { scaleY = 1f - du * 0.10f }
                .clip(RoundedCornerShape(999.dp)).background(veil(0.46f))
            )
            Row(modifier = Modifier.onGloballyPositioned { c -> trackOriginX.value = c.localToRoot(Offset.Zero).x },
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                SegItem("时间取数", 0, active == 0, cellLX, cellW) { setAskMode("clock") }
                SegItem("月日时", 1, active == 1, cellLX, cellW) { setAskMode("time") }
                SegItem("报数", 2, active == 2, cellLX, cellW) { setAskMode("num") }
            }
    }
}
