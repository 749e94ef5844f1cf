package com.torsatra.k.recall

/** 一层光晕。 */
internal data class SeasonalLight(
    val x: Float,
    val y: Float,
    val rx: Float,
    val ry: Float,
    val rgb: Int,
    val alpha: Float,
    val middleAlpha: Float = .32f,
    val middle: Float = .52f,
) : SeasonalLayer
