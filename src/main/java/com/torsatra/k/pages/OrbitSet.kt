package com.torsatra.k.pages

/**
 * Geometry of one orbit layout: the tilted ellipse, bounds and per-ripple data.
 */
class OrbitSet(
    val key: String,
    val cx: Float, val cy: Float, val a: Float, val b: Float,
    val tiltDeg: Float,
    val bx0: Float, val by0: Float, val bx1: Float, val by1: Float,
    val nx: Float, val ny: Float, val nw: Float, val nh: Float,
    /** 7 floats per ripple; the 7th is its orbit phase. */
    val g: FloatArray,
    val l: FloatArray,
    val ids: IntArray,
)
