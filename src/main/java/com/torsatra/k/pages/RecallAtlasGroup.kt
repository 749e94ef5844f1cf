package com.torsatra.k.pages

/** 一个星座的静态几何：name 为名称，boundaryRa 为边界经（可为 null），
 *  lines 为连线的端点下标对。 */
class RecallAtlasGroup(val name: String, val boundaryRa: Float?, val lines: List<IntArray>)
