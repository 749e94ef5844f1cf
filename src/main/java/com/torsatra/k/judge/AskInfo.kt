package com.torsatra.k.judge

/**
 * Nothing keeps the flags mutually exclusive.
 */
data class AskInfo(
    val isLostWhere: Boolean, val isLostYN: Boolean, val isLostOther: Boolean,
    val isWeatherCat: Boolean, val isWeatherYN: Boolean,
    val askQty: Boolean, val isScore: Boolean, val isMoneyNum: Boolean,
    val isDur: Boolean, val isPoint: Boolean, val hasFixedTime: Boolean,
    val isPregSex: Boolean, val isSuit: Boolean, val isCome: Boolean,
    val isBadConcern: Boolean, val isYN: Boolean,
)
