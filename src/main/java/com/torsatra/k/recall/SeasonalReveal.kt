/*
 * Describes a reveal: its side, stop point and edge softness.
 */
package com.torsatra.k.recall

internal data class SeasonalReveal(
    val fromBottom: Boolean,
    val stop: Float,
    val softness: Float,
)
