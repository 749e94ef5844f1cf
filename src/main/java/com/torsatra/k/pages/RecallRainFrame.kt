/*
 * One frame's pixel-space drops, falling streaks and trailing wet films.
 */
package com.torsatra.k.pages

data class RecallRainFrame(
    val panes: List<RecallRainPane> = emptyList(),
    val fall: List<RecallAirLine> = emptyList(),
    val film: List<RecallWetFilm> = emptyList(),
)
