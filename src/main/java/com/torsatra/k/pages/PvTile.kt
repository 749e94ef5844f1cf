package com.torsatra.k.pages

/**
 * Data-class equality compares all six fields, custom included.
 */
internal data class PvTile(val k: String, val n: String, val note: String, val base: String, val model: String, val custom: Boolean)
