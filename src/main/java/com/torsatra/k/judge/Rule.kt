package com.torsatra.k.judge

/** 一条断法规则。 */
data class Rule(
    val name: String,        // 规则名
    val quote: String,       // 口诀原文
    val src: String,         // 出处
    val note: String,        // 解读
)
