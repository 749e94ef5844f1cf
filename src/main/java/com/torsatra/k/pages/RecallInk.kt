/*
 * Groups four colors, background, accent, second and glow, into one value.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.graphics.Color

data class RecallInk(
    val background: Color,
    val accent: Color,
    val second: Color,
    val glow: Color,
)
