package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.spring
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun getFirstFloatState(state: MutableState<Float>): Float = state.value
private fun setFirstFloatState(state: MutableState<Float>, f: Float): Unit = run { state.value = f }
private fun getSecondFloatState(state: MutableState<Float>): Float = state.value
private fun setSecondFloatState(state: MutableState<Float>, f: Float): Unit = run { state.value = f }
private fun getDragL(state: MutableState<Float?>): Float? = state.value
private fun getDragW(state: MutableState<Float?>): Float? = state.value
private fun setDragL(state: MutableState<Float?>, f: Float?): Unit = run { state.value = f }
private fun setDragW(state: MutableState<Float?>, f: Float?): Unit = run { state.value = f }
private fun getDragD(state: MutableState<Float>): Float = state.value
private fun setDragD(state: MutableState<Float>, f: Float): Unit = run { state.value = f }
private fun getPillJob(state: MutableState<Job?>): Job? = state.value

/* 把拖拽中的左缘与宽度以弹簧动画送到目标值，再把 pillL/pillW snap 到目标并清空拖拽态；没有拖拽值时直接清空拖拽态。 */
internal fun ModeSegSettlePill(
    scope: kotlinx.coroutines.CoroutineScope,
    job: MutableState<Job?>,
    dragL: MutableState<Float?>,
    dragW: MutableState<Float?>,
    dragD: MutableState<Float>,
    pillL: Animatable<Float, AnimationVector1D>,
    pillW: Animatable<Float, AnimationVector1D>,
    toL: Float, toW: Float,
) {
    // Cancels any running settle first so two animations never write the drag state at the same
    // time.
    getPillJob(job)?.cancel()
    val fromL = getDragL(dragL)
    val fromW = getDragW(dragW)
    // Both drag values must be present to animate from; if either is null, the drag state is only
    // cleared.
    if (fromL != null && fromW != null) {
        // A damping ratio below 1 allows a slight overshoot, and a 0.5 threshold ends the spring
        // within half a unit of the target.
        val spec = spring<Float>(dampingRatio = 0.86f, stiffness = 220f, visibilityThreshold = 0.5f)
        setModeSegJob(job, scope.launch {
            val l = Animatable(fromL); val w = Animatable(fromW)
            // Width animates in a child coroutine, concurrently with the left edge.
            launch { w.animateTo(toW, spec) { setDragW(dragW, value) } }
            l.animateTo(toL, spec) { setDragL(dragL, value) }
            // Snapping pillL/pillW to the target keeps the pill in place once the drag values are
            // cleared.
            pillL.snapTo(toL); pillW.snapTo(toW)
            setDragL(dragL, null); setDragW(dragW, null); setDragD(dragD, 0f)
        })
        return
    }
    setDragL(dragL, null); setDragW(dragW, null); setDragD(dragD, 0f)
}

/* 分段项：把自身在根坐标中的左缘和宽度写入 xs/widths 的第 index 项。 */
@Composable
internal fun SegItem(label: String, index: Int, selected: Boolean, xs: MutableList<Float>, widths: MutableList<Float>, onClick: () -> Unit): Unit {
    // Positioning is read before padding, so the stored width includes the 10dp on each side; xs
    // and widths must already hold an entry at index.
    return Box(modifier = Modifier.onGloballyPositioned({ xs[index] = it.localToRoot(Offset.Zero).x; widths[index] = it.size.width.toFloat() }).padding(horizontal = 10.0.dp, vertical = 6.5.dp).tapNoIndication { onClick() }, contentAlignment = Alignment.TopStart) { Text(text = label, fontSize = 13.5f, color = if (selected) KY_INK else KY_DIM, fontWeight = if (selected) 600 else 400, lineHeight = 19.0f) }
}
