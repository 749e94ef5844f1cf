package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
private fun isPageDragging(state: State<Boolean>): Boolean { return state.value }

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

private fun readPendingText(state: MutableState<String>): String {
    return state.value
}

private fun setText(state: MutableState<String>, value: String) {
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

// Moves the pager to [page]; animates only when a settled, non-dragging pager with a known width is away from it.
internal fun recordsOverlaySettlePage(
    pagerAnimation: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    pagerSettling: MutableState<Boolean>,
    pagerPosition: MutableState<Float>,
    settleJob: MutableState<Job?>,
    pendingText: MutableState<String>,
    pageDragging: State<Boolean>,
    pageWidth: MutableState<Float>,
    settledPage: MutableState<Int>,
    ruleId: MutableState<String>,
    detailId: MutableState<String>,
    page: Int,
) {
    // Runs only when the pager lands. Only an actual page change clears an id: landing on page 0
    // clears ruleId, and any other page clears detailId. The settling flag is cleared last.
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

    // Start from the on-screen value when a settle is mid-flight, so a new target picks up where
    // the running animation is instead of jumping back.
    val from = if (readPagerSettling(pagerSettling)) pagerAnimation.value else readPagerPosition(pagerPosition)
    // A cancelled job never reaches commit(), so only the newest call updates settledPage.
    readSettleJob(settleJob)?.cancel()
    setText(pendingText, "")
    writePagerPosition(pagerPosition, from)
    // Dragging, an unmeasured width (0 or less) or a gap under 0.001 pages skips the animation and
    // commits at once.
    if (!isPageDragging(pageDragging) && !(readPageWidth(pageWidth) <= 0f) && !(abs(from - page) < 0.001f)) {
        setSettleJob(settleJob, scope.launch {
            // Snap first so the Animatable starts at `from` even if it last ended somewhere else.
            pagerAnimation.snapTo(from)
            writePagerSettling(pagerSettling, true)
            val distance = abs(from - page)
            // Duration grows with distance: 1 page gives 85 + 155 = 240 ms, and half a page gives
            // 197 ms.
            pagerAnimation.animateTo(
                page.toFloat(),
                tween(durationMillis = (distance * 85f + 155f).toInt(), easing = KY_EASE_OUT)
            )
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

/**
 * A record without "id" sets detailId to an empty string.
 */
private fun selectRecord(record: Map<String, String>, pendingText: MutableState<String>, detailId: MutableState<String>) {
    setText(pendingText, "")
    setDetailId(detailId, record["id"] ?: "")
}

private fun openRecordDetail(record: Map<String, String>, pendingText: MutableState<String>, detailId: MutableState<String>) {
    setText(pendingText, "")
    setDetailId(detailId, record["id"] ?: "")
}

/**
 * Returns the trimmed question, or a fixed placeholder when "q" is missing or blank.
 */
fun recordQuestion(record: Map<String, String>): String {
    val question = (record["q"] ?: "").trim()
    return if (question.isBlank()) "\u672a\u586b\u5199\u6240\u95ee" else question
}

@Composable
fun Modifier.recordRowPress(onTap: () -> Unit, onLongPress: ((Offset) -> Unit)? = null): Modifier {
    val pressed = remember { mutableStateOf(false) }
    // The gesture block is keyed only on whether a long-press handler exists, so these holders let
    // it call the newest lambdas without restarting detection.
    val tapState = rememberUpdatedState(onTap)
    val longPressState = rememberUpdatedState(onLongPress)
    // The tint fades in to 0.055 alpha over 90 ms and fades out over 130 ms.
    val pressScale = animateFloatAsState(
        targetValue = if (readPressed(pressed)) 0.055f else 0f,
        animationSpec = tween(durationMillis = if (readPressed(pressed)) 90 else 130, easing = KY_EASE_OUT)
    )
    return this
        .clip(RoundedCornerShape(15.dp))
        .background(KY_INK.copy(alpha = readPressScale(pressScale)))
        .pointerInput(onLongPress != null) {
            // tryAwaitRelease returns on release or cancel, so the pressed tint clears either way.
            detectTapGestures(
                onPress = {
                    writePressed(pressed, true)
                    tryAwaitRelease()
                    writePressed(pressed, false)
                },
                onLongPress = if (onLongPress != null) { { offset -> longPressState.value?.invoke(offset) } } else null,
                onTap = { tapState.value() },
            )
        }
}

private fun readPressed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readPressScale(state: State<Float>): Float {
    return state.value
}

private fun writePressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
