/*
 * Launches a coroutine that animates knob position p to 1 when latestChecked is true, else 0.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.State

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animate the knob to the latest `checked` end (200ms, ease_out). */
private fun CoroutineScope.glassSwitchLatest(
    p: Animatable<Float, AnimationVector1D>,
    latestChecked: State<Boolean>,
) = launch {
    // latestChecked is read when the coroutine body runs, not when it is launched.
    p.animateTo(if (latestChecked.value) 1f else 0f, animationSpec = tween(200, easing = KY_EASE_OUT))
}
