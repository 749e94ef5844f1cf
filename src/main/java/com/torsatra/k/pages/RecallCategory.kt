/*
 * A plain value pairing a text label with an integer count.
 */
package com.torsatra.k.pages

data class RecallCategory(
    val label: String,
    val count: Int,
)
