package com.torsatra.k.pages

/** 版本更新信息。 */
class UpdItem(
    val versionName: String = "",
    val versionCode: Int = 0,
    val url: String = "",
    val sha256: String = "",
)
