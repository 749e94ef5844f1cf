/*
 * Jumps the switch's Animatable straight to next, with no animation.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D

internal suspend fun snapSettingsSwitch(p: Animatable<Float, AnimationVector1D>, next: Float) {
    p.snapTo(next)
}
