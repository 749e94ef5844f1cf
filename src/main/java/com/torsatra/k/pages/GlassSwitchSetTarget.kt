/*
 * Launches a coroutine moving knob position p to 1 for on, 0 otherwise.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animate the knob to the `on` end (200ms, ease_out). */
private fun CoroutineScope.glassSwitchSetTarget(
    p: Animatable<Float, AnimationVector1D>,
    on: Boolean,
) = launch {
    // The Job returned by launch lets callers cancel or await this animation.
    p.animateTo(if (on) 1f else 0f, animationSpec = tween(200, easing = KY_EASE_OUT))
}
