package com.torsatra.k.judge

// 排盘测试用例：name＝用例名，expect＝预期结果
data class CastCase(val name: String, val expect: String)
