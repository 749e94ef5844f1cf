/*
 * Describes an elliptical mask by centre, radii and a plateau value.
 */
package com.torsatra.k.recall

internal data class SeasonalMask(
    val x: Float,
    val y: Float,
    val rx: Float,
    val ry: Float,
    val plateau: Float = .28f,
)
