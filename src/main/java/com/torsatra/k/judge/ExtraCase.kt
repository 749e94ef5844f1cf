package com.torsatra.k.judge

/** 补充类型的无回归基线条目（见 EXTRA_CASES）。 */
data class ExtraCase(
    val name: String,        // 案例名（FAIL 时列出）
    val catKey: String,      // 入卦时传入的 catKey
    val q: String,
    val zi: Int,             // 排盘地支序号（从 1 起）
    val g: List<String>,
    val expect: String,      // 提词：lb+"|"+tx+"|"+src，用 "\u0001" 拼接
)
