package com.torsatra.k.judge

/** 一个速判案例。 */
data class QuickCase(
    val name: String,
    val q: String,
    val zi: Int,
    val g: List<String>
)
