/*
 * Animates from the current posX to the current step's page offset, -ordinal times wPx, over 260
 * ms. It then stores the final offset in posX and clears settling.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

suspend fun settleFast(
  settle: Animatable<Float, AnimationVector1D>,
  posX: MutableState<Float>,
  step: MutableState<XlrStep>,
  wPx: MutableState<Float>,
  settling: MutableState<Boolean>
) {
  settle.snapTo(posX.value)
  // For example, step ordinal 2 with wPx 400 gives a target of -800.
  val target = -step.value.ordinal * wPx.value
  settle.animateTo(target, tween(260, 0, KY_EASE_OUT))
  // the target is read again after the animation
  posX.value = -step.value.ordinal * wPx.value
  settling.value = false
}
