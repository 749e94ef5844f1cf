/*
 * Holds one pose: position, size, photo alpha and a grow value.
 */
package com.torsatra.k.recall

data class FrostPose(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val photoAlpha: Float,
    val grow: Float,
)
