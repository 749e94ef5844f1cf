/*
 * Immutable value holding two Offset endpoints plus a width and opacity.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.geometry.Offset

data class RecallWetFilm(
    val a: Offset,
    val b: Offset,
    val width: Float,
    val opacity: Float,
)
