/*
 * Clamp-to-unit and linear-interpolation helpers for the rain frame math.
 */
package com.torsatra.k.pages

internal fun rainUnit(x: Float) = x.coerceIn(0f, 1f)
internal fun rainMix(a: Float, b: Float, x: Float) = a + (b - a) * x
