/*
 * Holds three read-only strings, show, why and rule, fixed at construction.
 */
package com.torsatra.k.pages

class RvOut(val show: String, val why: String, val rule: String)
