/*
 * Holds one parsed frame for AtmosphereSurface: eight geometry floats plus ground and two wash
 * colours.
 */
package com.torsatra.k.recall

internal data class AtmosphereFrame(
    val geometry: FloatArray,
    val background: Int,
    val first: Int,
    val second: Int,
)
