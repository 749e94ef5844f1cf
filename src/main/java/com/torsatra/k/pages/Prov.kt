package com.torsatra.k.pages

// 服务商条目
data class Prov(val k: String, val n: String, val base: String, val model: String, val note: String, val url: String = "")
