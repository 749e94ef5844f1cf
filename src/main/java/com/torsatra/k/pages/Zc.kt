package com.torsatra.k.pages

/** 名称及其别名。 */
internal data class Zc(val name: String, val alias: List<String>)
