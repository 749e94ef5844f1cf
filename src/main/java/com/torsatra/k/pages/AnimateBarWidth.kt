/*
 * Suspends while barW eases to tabW's value, read once at the call, over 150 ms with KY_EASE_OUT.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

suspend fun animateBarWidth(barW: Animatable<Float, AnimationVector1D>, tabW: MutableState<Float>) {
    barW.animateTo(tabW.value, tween(150, easing = KY_EASE_OUT))
}
