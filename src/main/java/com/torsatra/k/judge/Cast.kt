package com.torsatra.k.judge

// 一卦的全部关键数字与要素（排盘结果）；clock／lunar 视起卦方式可空
data class Cast(val steps: List<Int>, val zi: Int, val gi: List<Int>, val g: List<String>, val ziName: String, val mode: String, val src: String, val clock: ClockNums? = null, val lunar: LunarDate? = null)
