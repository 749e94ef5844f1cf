/*
 * One drop in pixels: centre, ellipse radii, opacity, outline seed, impact.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.geometry.Offset

data class RecallRainPane(
    val at: Offset,
    val rx: Float,
    val ry: Float,
    val opacity: Float,
    val seed: Float,
    val impact: Float,
)
