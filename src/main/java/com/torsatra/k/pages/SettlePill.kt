/*
 * Springs aW to toW with damping ratio 0.7 and stiffness 260, copying each frame's value into
 * dragW so drag state tracks the animation.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.spring

suspend fun settlePill(
    aW: Animatable<Float, AnimationVector1D>,
    toW: Float,
    dragW: MutableState<Float>
) {
    aW.animateTo(toW, spring(0.7f, 260f, 0.5f)) { dragW.value = value }
}
