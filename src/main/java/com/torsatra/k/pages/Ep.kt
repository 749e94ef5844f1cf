package com.torsatra.k.pages

/** 端点：地址及 anth、proxy 两个标志。 */
data class Ep(val url: String, val anth: Boolean, val proxy: Boolean)
