/*
 * Holds the trace points and the number of category clusters they use.
 */
package com.torsatra.k.pages

data class RecallTrace(val points: List<RecallTracePoint>, val clusters: Int)
