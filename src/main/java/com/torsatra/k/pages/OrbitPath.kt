package com.torsatra.k.pages

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Precomputed arc-length table for an elliptical orbit, so the rings can move at an uniform
 * speed along the path rather than racing on the tight arc at `a` and dragging on the farther
 * arc at `b`.
 */
internal class OrbitPath(val s: OrbitSet) {

    // 1440 segments, 1441 sample points
    private val arcLengths = FloatArray(ORBIT_ARC_N + 1)
    val total: Float

    private val cosTilt: Float
    private val sinTilt: Float

    /** Start arc position of each ripple, derived from its orbit parameter. */
    val s0: FloatArray

    init {
        val tr = s.tiltDeg * TWO_PI / 360f
        cosTilt = cos(tr)
        sinTilt = sin(tr)

        var acc = 0f
        var prevX = 0f
        var prevY = 0f
        for (i in 0..ORBIT_ARC_N) {
            val th = i * TWO_PI / ORBIT_ARC_N
            val rx = s.cx + s.a * cos(th) * cosTilt - s.b * sin(th) * sinTilt
            val ry = s.cy + s.a * cos(th) * sinTilt + s.b * sin(th) * cosTilt
            if (i > 0) acc += hypot(rx - prevX, ry - prevY)
            arcLengths[i] = acc
            prevX = rx
            prevY = ry
        }
        total = acc

        // Seed every ripple at its orbit parameter.
        val count = s.g.size / 7
        s0 = FloatArray(count) { k -> arcAt(s.g[k * 7 + 6]) }
    }

    private fun arcAt(theta: Float): Float {
        val t = theta % TWO_PI
        val frac = (if (t < 0f) t + TWO_PI else t) / TWO_PI * ORBIT_ARC_N
        val i0 = frac.toInt().coerceIn(0, ORBIT_ARC_N - 1)
        val f = frac - i0
        return arcLengths[i0] + (arcLengths[i0 + 1] - arcLengths[i0]) * f
    }

    /** Map a distance travelled along the perimeter back into a parameter angle `theta`. */
    fun angleAt(pos: Float): Float {
        var arc = pos % total
        if (arc < 0f) arc += total
        var lo = 0
        var hi = ORBIT_ARC_N
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (arcLengths[mid] < arc) lo = mid else hi = mid
        }
        val segStart = arcLengths[lo]
        val segLen = arcLengths[hi] - segStart
        val f = if (segLen > 0f) (arc - segStart) / segLen else 0f
        return (lo + f) * TWO_PI / ORBIT_ARC_N
    }

    fun xOf(ang: Float) = s.cx + s.a * cos(ang) * cosTilt - s.b * sin(ang) * sinTilt
    fun yOf(ang: Float) = s.cy + s.a * cos(ang) * sinTilt + s.b * sin(ang) * cosTilt
}
