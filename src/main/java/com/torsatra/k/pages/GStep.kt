package com.torsatra.k.pages

// 配置引导的一段：标题 t、正文 body，可选的图 img 和链接 link（为空表示没有）。
class GStep(
    val t: String,
    val body: String,
    val img: String = "",
    val link: String = "",
    val go: Boolean = false
)
