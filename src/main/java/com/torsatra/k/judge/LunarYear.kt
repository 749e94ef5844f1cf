package com.torsatra.k.judge

/** 某一农历年的月信息。 */
data class LunarYear(
    val ny: String,
    val leap: Int,
    val days: List<Int>
)
