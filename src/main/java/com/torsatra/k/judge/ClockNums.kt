package com.torsatra.k.judge

// 时间起卦的数字：hh／mm＝时分，raw＝原始数字串，nums＝起卦用数，zi＝时辰
data class ClockNums(val hh: Int, val mm: Int, val raw: List<Int>, val nums: List<Int>, val zi: Int)
