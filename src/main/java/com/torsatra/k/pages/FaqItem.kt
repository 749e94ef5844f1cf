package com.torsatra.k.pages

// 一条常见问题：q 是问题，a 是回答。
data class FaqItem(
    val q: String,
    val a: String
)
