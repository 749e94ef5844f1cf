package com.torsatra.k.judge

/**
 * 一条象义：yy、gua 与 xiang 解读。
 */
data class Xiang(
    val yy: String,
    val gua: String,
    val xiang: String, // 解读
)
