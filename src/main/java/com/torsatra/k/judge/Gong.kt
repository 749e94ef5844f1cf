package com.torsatra.k.judge

// 一宫的固定属性：wx 五行，jx 吉凶，act 核心动作词，xing 宫性，lei 类象，fw 方位，ji 四季属位，
// san 固定三数，ying 排位轮回，gan／gan2 天干与暗藏干，ganWhy 两干的来由，sz 神煞，gx／gxNote 卦象与注，
// ben 本命数（五行数），hidden 隐数
data class Gong(
    val wx: String, val jx: String, val act: String, val xing: String, val lei: String, val fw: String, val ji: String,
    val san: String, val ying: String, val gan: String, val gan2: String, val ganWhy: String,
    val sz: String, val gx: String, val gxNote: String, val ben: String, val hidden: String,
)
