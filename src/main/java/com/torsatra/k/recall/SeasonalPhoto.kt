/*
 * Holds one photo layer's asset name, placement, transform, tone and optional mask and reveal;
 * defaults leave it unrotated, unscaled, centre-pivoted and unadjusted.
 */
package com.torsatra.k.recall

internal data class SeasonalPhoto(
    val name: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val alpha: Float,
    val rotate: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val pivotX: Float = .5f,
    val pivotY: Float = .5f,
    val brightness: Float = 1f,
    val saturation: Float = 1f,
    val mask: SeasonalMask? = null,
    val reveal: SeasonalReveal? = null,
    val refraction: Float = 0f,
    val phase: Float = 0f,
) : SeasonalLayer
