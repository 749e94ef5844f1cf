/*
 * Links two RecallAtlasStar values as one edge carrying an integer rank.
 */
package com.torsatra.k.pages

internal data class AtlasEdge(val a: RecallAtlasStar, val b: RecallAtlasStar, val rank: Int)
