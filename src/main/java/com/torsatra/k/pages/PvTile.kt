package com.torsatra.k.pages

/**
 * File-private; data-class equality compares all six fields, custom included.
 */
private data class PvTile(val k: String, val n: String, val note: String, val base: String, val model: String, val custom: Boolean)
