package com.torsatra.k.pages

// 玻璃效果的四个光照参数：顶部、侧边、底部和着色。
internal data class GlassLight(val top: Float, val side: Float, val bottom: Float, val tint: Float)
