package com.torsatra.k.judge

/** 入卦上下文（盘面 + 归类）。 */
data class Context(
    val q: String,
    val bg: String,
    val catKey: String,
    val zi: Int,
    val g1: String,
    val g2: String,
    val g3: String,
    val src: String,
    val cat: Cat,
    val yy: String,
    val gua: String,
    val guaXiang: String,
    val bu: BodyUse,
)
