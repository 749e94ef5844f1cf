/*
 * Holds timing constants, color tables and frost cut definitions for seasonal recall scenes, plus
 * the easing helpers that turn an age in seconds into progress. cubicProgress inverts a cubic
 * Bézier by bisection. frostPose builds on it and on unit, mix and night to place each cut for a
 * viewport and derive two values that animate over time.
 */
package com.torsatra.k.recall

import kotlin.math.abs

/**
 * Length in seconds of the equinox ease; equinoxProgress reaches 1 at this age.
 */
const val EQUINOX_SECONDS = 3.05f

const val EQUINOX_BASE = 0x101b2a
internal val equinoxWashes = listOf(
    EquinoxWash(0.22f, 0.69f, 0.65f, 0.55f, 0xc28253, 0.46f),
    EquinoxWash(0.76f, 0.27f, 0.65f, 0.55f, 0x7198b7, 0.53f),
    EquinoxWash(0.22f, 0.70f, 0.32f, 0.32f, 0xe7ad77, 0.17f),
    EquinoxWash(0.77f, 0.27f, 0.30f, 0.29f, 0xa9c9d8, 0.16f)
)
/**
 * Paired index by index with equinoxFalloff: five positions whose value falls from 1 to 0.
 */
val equinoxStops = floatArrayOf(0f, 0.18f, 0.46f, 0.74f, 1f)
val equinoxFalloff = floatArrayOf(1f, 0.90f, 0.59f, 0.22f, 0f)

val frostCuts = listOf(
    FrostCut(
        "frost-side", 0.4425612f, 0f, 0.85f, 0f, 0.52f, 0.99f, 0.49f,
        floatArrayOf(0f, 1f, 0.19f, 1f, 0.55f, 11f / 15f, 0.78f, 5f / 15f, 1f, 0f),
        softness = 0.21f
    ),
    FrostCut(
        "frost-sill", 2.855814f, 0.12f, 0.88f, 0.33f, 1f, 0.68f, 1.05f,
        floatArrayOf(0f, 1f, 0.26f, 1f, 0.53f, 11f / 15f, 0.79f, 4f / 15f, 1f, 0f),
        floatArrayOf(0f, 0f, 0.12f, 1f, 0.77f, 1f, 1f, 0f),
        0.19f
    ),
    FrostCut(
        "frost-corner", 4.375f, 0.24f, 0.78f, 0.64f, 1f, 0.76f, 1.13f,
        floatArrayOf(0f, 1f, 0.30f, 1f, 0.57f, 11f / 15f, 1f, 0f),
        floatArrayOf(0f, 0f, 0.23f, 1f, 0.83f, 1f, 1f, 0f),
        0.20f
    )
)

fun unit(x: Float): Float = x.coerceIn(0f, 1f)

/**
 * Linear interpolation without clamping: mix(0.03, 0.47, 0.5) is 0.25.
 */
fun mix(a: Float, b: Float, x: Float): Float = a + (b - a) * x

/**
 * A triangle over camera that is 0 at 0 and 2 and peaks at 1 when camera is 1; camera 0.5 gives
 * 0.5, and values outside 0 to 2 are clamped first.
 */
fun night(camera: Float): Float = 1f - abs(camera.coerceIn(0f, 2f) - 1f)

// One coordinate of a cubic Bézier running from 0 to 1 with control values y1 and y2
private fun bezier(value: Float, y1: Float, y2: Float): Float {
    val inverse = 1f - value
    val c1 = 3f * inverse * inverse * value
    val c2 = 3f * inverse * value * value
    val c3 = value * value * value
    return c1 * y1 + c2 * y2 + c3
}

// Finds the curve parameter for t on the x axis by bisection, then returns its y
fun cubicProgress(
    t: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
): Float {
    // Outside the open interval the result is the clamped input, so 0 and 1 map to themselves.
    if (t <= 0f || t >= 1f) return unit(t)
    var min = 0f
    var max = 1f
    // 14 halvings narrow the parameter to a window of 1/16384; the search assumes the x coordinate
    // rises with the parameter.
    repeat(14) {
        val middle = (min + max) * 0.5f
        if (bezier(middle, x1, x2) < t) min = middle else max = middle
    }
    return bezier((min + max) * 0.5f, y1, y2)
}

fun equinoxProgress(age: Float, reduced: Boolean): Float {
    if (reduced) return 1f
    val t = unit(age / EQUINOX_SECONDS)
    // Smoothstep of the clamped age fraction: age 1.525 gives t 0.5 and progress 0.5.
    return t * t * (3f - 2f * t)
}

fun frostPose(
    cut: FrostCut,
    width: Float,
    height: Float,
    age: Float,
    camera: Float,
    reduced: Boolean
): FrostPose {
    // Narrow or portrait viewports use the compact sizes and offsets.
    val compact = width <= 690f || width <= height
    val global = if (reduced) 1f else cubicProgress(age / 3.14f, 0.32f, 0.16f, 0.41f, 1f)
    // Each cut starts once global passes its lag and still finishes at 1: lag 0.2 and global 0.6
    // give time 0.5.
    val time = unit((global - cut.lag) / (1f - cut.lag))
    val previewWidth = when (cut.name) {
        "frost-side" -> if (compact) (width * 0.160f).coerceIn(50f, 79f) else (width * 0.090f).coerceIn(63f, 116f)
        "frost-sill" -> if (compact) (width * 0.590f).coerceIn(148f, 258f) else (width * 0.480f).coerceIn(208f, 568f)
        else -> if (compact) (width * 0.470f).coerceIn(111f, 199f) else (width * 0.390f).coerceIn(150f, 490f)
    }
    // The width is clamped per cut, so a compact 390-wide viewport gives frost-side 62.4; the
    // height follows from ratio.
    val previewHeight = previewWidth / cut.ratio
    // frost-side sits slightly past the left edge at a fraction of the height, frost-sill and the
    // corner cut hang just below the bottom, and the corner cut also extends past the right edge.
    val left = when (cut.name) {
        "frost-side" -> width * if (compact) -0.029f else -0.017f
        "frost-sill" -> width * if (compact) -0.010f else 0.030f
        else -> width * (1f + if (compact) 0.040f else 0.023f) - previewWidth
    }
    val top = when (cut.name) {
        "frost-side" -> height * if (compact) 0.34f else 0.27f
        "frost-sill" -> height * (1f + if (compact) 0.017f else 0.028f) - previewHeight
        else -> height * (1f + if (compact) 0.009f else 0.018f) - previewHeight
    }
    // The fifth value rises from 0.03 to 0.47, loses up to 0.15 at full night and is scaled by
    // weight, so time 1 at camera 1 gives 0.32 times weight; the sixth runs from -0.18 to 1.03.
    return FrostPose(
        left, top, previewWidth, previewHeight,
        (mix(0.03f, 0.47f, time) - night(camera) * 0.15f * time) * cut.weight,
        mix(-0.18f, 1.03f, time)
    )
}
