package com.torsatra.k.pages

/** 名称及其别名。 */
private data class Zc(val name: String, val alias: List<String>)
