/*
 * Holds a day number, a category string and a noted flag together.
 */
package com.torsatra.k.pages

data class RecallMark(
    val day: Int,
    val category: String,
    val noted: Boolean,
)
