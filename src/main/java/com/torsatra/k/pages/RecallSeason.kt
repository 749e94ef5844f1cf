package com.torsatra.k.pages

/**
 * Colour fields hold 32-bit values with FF in the top byte, e.g. 0xFF132B26.
 */
data class RecallSeason(
    val term: String,
    val tagline: String,
    val mood: String,
    val ink: Long,
    val accent: Long,
    val second: Long,
    val glow: Long,
)
