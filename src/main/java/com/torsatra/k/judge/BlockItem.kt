package com.torsatra.k.judge

// 经文分段：lb＝标签，tx＝正文，src＝来源（可空串）
data class BlockItem(val lb: String, val tx: String, val src: String = "")
