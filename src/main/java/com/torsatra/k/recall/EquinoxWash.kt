/*
 * Value holder for one wash: centre, two radii, packed RGB and a float alpha, with no range checks
 * of its own.
 */
package com.torsatra.k.recall

internal data class EquinoxWash(
    val x: Float,
    val y: Float,
    val rx: Float,
    val ry: Float,
    val rgb: Int,
    val alpha: Float,
)
