/*
 * An immutable value holding three strings, a list of BlockItem and a disabled flag that defaults
 * to false.
 */
package com.torsatra.k.judge

data class Block(val n: String, val t: String, val d: String, val items: List<BlockItem>, val disabled: Boolean = false)
