/*
 * Groups one named cut's scalar settings, mask coordinates, radial stops, optional side stops and
 * softness.
 */
package com.torsatra.k.recall

data class FrostCut(
    val name: String,
    val ratio: Float,
    val lag: Float,
    val weight: Float,
    val maskX: Float,
    val maskY: Float,
    val maskRx: Float,
    val maskRy: Float,
    val radialStops: FloatArray,
    val sideStops: FloatArray? = null,
    val softness: Float,
)
