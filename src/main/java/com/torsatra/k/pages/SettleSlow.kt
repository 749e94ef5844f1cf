/*
 * Animates posX's value over 300 ms toward the step's page offset, -ordinal times wPx. It then
 * writes that same precomputed target to posX and clears settling, so changes to step or wPx made
 * during the animation are not applied.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

suspend fun settleSlow(
  settle: Animatable<Float, AnimationVector1D>,
  posX: MutableState<Float>,
  step: MutableState<XlrStep>,
  wPx: MutableState<Float>,
  settling: MutableState<Boolean>
) {
  settle.snapTo(posX.value)
  val target = -step.value.ordinal * wPx.value
  settle.animateTo(target, tween(300, 0, KY_EASE_OUT))
  posX.value = target
  settling.value = false
}
