package com.torsatra.k.judge

/** 三盘：ord 是自上而下取三宫的次序（0 天宫，1 地宫，2 人宫）。 */
enum class SanPan(val ord: List<Int>, val cn: String) {
    TIAN(listOf(2, 0, 1), "天盘"),   // 人、天、地
    DI(listOf(0, 1, 2), "地盘"),     // 天、地、人（原卦序）
    REN(listOf(0, 2, 1), "人盘"),    // 天、人、地
}
