package com.torsatra.k.pages

// 安卓端实现：不可用
fun iosGlassAvailable(): Boolean = false

// 安卓端实现：非 iOS
fun iosOnly(): Boolean = false
