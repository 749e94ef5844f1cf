package com.torsatra.k.pages

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.spring

// Springs the pill's left offset to targetL (damping ratio 0.9, stiffness 210).
suspend fun animatePillL(pillL: Animatable<Float, AnimationVector1D>, targetL: Float) {
    // The 0.5 is the visibility threshold: the animation ends once within half a unit of targetL.
    pillL.animateTo(targetL, spring(0.9f, 210f, 0.5f))
}
