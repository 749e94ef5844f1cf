/*
 * Springs the pill's width to targetW with damping ratio 0.72 and stiffness 260, bouncier than the
 * offset spring.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.spring

suspend fun animatePillW(pillW: Animatable<Float, AnimationVector1D>, targetW: Float) {
    pillW.animateTo(targetW, spring(0.72f, 260f, 0.5f))
}
