package com.torsatra.k.judge

// 身体/方位关键词的用法：t＝关键词，jx＝来源，txt＝说明文字，why＝依据
data class BodyUse(val t: String, val jx: String, val txt: String, val why: String)
