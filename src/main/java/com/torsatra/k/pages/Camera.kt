/*
 * Immutable x, y, scale and rotation values with value-based equality.
 */
package com.torsatra.k.pages

internal data class Camera(val x: Float, val y: Float, val scale: Float, val rotation: Float)
