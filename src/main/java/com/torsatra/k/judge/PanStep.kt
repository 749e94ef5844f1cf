package com.torsatra.k.judge

/**
 * One step of a pan; only flat may be null.
 */
data class PanStep(
    val pan: String,
    val seq: List<String>,
    val yao: String,
    val gua: String,
    val guaWx: String,
    val mid: String,
    val midWx: String,
    val rel: String,
    val next: List<List<String>>,
    val flat: List<String>?
)
