/*
 * Immutable value pairing day, cluster and status with their own index and count fields.
 */
package com.torsatra.k.pages

data class RecallTracePoint(
    val day: Int,
    val dayIndex: Int,
    val dayCount: Int,
    val cluster: Int,
    val clusterIndex: Int,
    val clusterCount: Int,
    val status: Int,
    val statusIndex: Int,
    val statusCount: Int,
)
