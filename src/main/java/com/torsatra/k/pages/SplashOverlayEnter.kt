/*
 * Brings the splash in by animating enterA from its current value to 1 over 700 ms with
 * KY_EASE_OUT.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

internal suspend fun animateSplashEnter(enterA: Animatable<Float, AnimationVector1D>) {
    enterA.animateTo(1f, tween(700, easing = KY_EASE_OUT))
}
