/*
 * Immutable data class pairing two strings, with equality and copying by value.
 */
package com.torsatra.k.pages

data class SetPage(val k: String, val n: String)
