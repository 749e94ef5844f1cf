package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.Job

private fun pickerFlag(state: MutableState<Boolean>) = state.value

private fun setPickerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun pickerText(state: MutableState<String>) = state.value

private fun setPickerText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Offset shrinks linearly as the animation value rises: at 0 the layer sits the full px down, at 1
 * it rests in place; px 100 at value 0.25 gives 75.
 */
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
internal fun setModeSegJob(state: MutableState<kotlinx.coroutines.Job?>, value: kotlinx.coroutines.Job?) { state.value = value }
/**
 * Only 2 and 1 map to their own modes; every other index, including negatives, falls back to
 * "clock".
 */
internal fun modeOf(index: Int): String = if (index == 2) "num" else if (index == 1) "time" else "clock"
