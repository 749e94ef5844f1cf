/*
 * Pairs a RecallAtlasStar with a RecallPulse as one immutable value.
 */
package com.torsatra.k.pages

internal data class RecallFlare(
    val star: RecallAtlasStar,
    val pulse: RecallPulse,
)
