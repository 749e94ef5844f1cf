/*
 * Bundles five read-only floats, fixed at construction, into one immutable value.
 */
package com.torsatra.k.pages

internal class Kf(val at: Float, val fx: Float, val ty: Float, val sx: Float, val sy: Float)
