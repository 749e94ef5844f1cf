package com.torsatra.k.judge

// 农历日期：y 农历年（按正月初一所在的公历年），m 月，d 日，leap＝1 为闰月
data class LunarDate(val y: Int, val m: Int, val d: Int, val leap: Int)
