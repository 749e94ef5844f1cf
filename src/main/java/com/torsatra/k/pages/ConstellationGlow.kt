/*
 * Immutable value holding a RecallAtlasStar center, an integer seed and a float extent.
 */
package com.torsatra.k.pages

internal data class ConstellationGlow(val center: RecallAtlasStar, val seed: Int, val extent: Float)
