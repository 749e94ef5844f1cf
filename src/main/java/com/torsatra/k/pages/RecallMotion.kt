/*
 * Time-based animation helpers: a sine wave, seeded pulse parameters, a cubed flare envelope and a
 * two-axis drift. The scene clock returns zero when reduced is set.
 */
package com.torsatra.k.pages

import kotlin.math.PI
import kotlin.math.sin

internal fun recallWave(time: Float, period: Float, phase: Float = 0f): Float =
    sin((time / period + phase) * 2.0 * PI).toFloat()

internal fun recallPulse(seed: Int, minimumPeriod: Float = 5.4f, span: Float = 5.9f): RecallPulse {
    // Int overflow wraps silently. The ushr 9 below clears the sign bit, so both modulo results
    // stay non-negative.
    var value = seed * 1103515245 + 12345
    value = value ushr 9
    val period = 591
    val phase = 1009
    // A remainder of 0 gives minimumPeriod, and 590 gives minimumPeriod plus span.
    return RecallPulse(
        period = minimumPeriod + (value % period) / (period - 1f) * span,
        phase = value / period % phase / phase.toFloat(),
    )
}

internal fun recallFlareEnvelope(pulse: RecallPulse, seconds: Float): Float {
    // A pulse value of 0 maps to 0.5, which cubes to 0.125.
    val value = pulse.at(seconds) * 0.5f + 0.5f
    return value * value * value
}

internal fun recallLocalDrift(seed: Int, seconds: Float): Pair<Float, Float> {
    val horizontal = recallPulse(seed, minimumPeriod = 17f, span = 11f).at(seconds) * 8f
    val vertical = recallPulse(seed + 103, minimumPeriod = 18f, span = 13f).at(seconds) * 5.8f
    return horizontal to vertical
}

internal fun recallSceneClock(elapsed: Float, reduced: Boolean): Float = if (reduced) 0f else elapsed
