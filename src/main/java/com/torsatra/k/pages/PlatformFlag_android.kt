package com.torsatra.k.pages

// 安卓端实现：不可用
actual fun iosGlassAvailable(): Boolean = false

// 安卓端实现：非 iOS
actual fun iosOnly(): Boolean = false
