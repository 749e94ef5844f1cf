package com.torsatra.k

import com.tencent.kuikly.compose.ComposeContainer
import com.torsatra.k.pages.HelloPage
import com.torsatra.k.pages.YiPage

/** The page table that Kuikly's build generates from page annotations: page name → page. */
object KuiklyPages {
    private val pages: Map<String, () -> ComposeContainer> = mapOf(
        "Yi" to ::YiPage,
        "Hello" to ::HelloPage,
    )

    fun create(name: String): ComposeContainer? = pages[name]?.invoke()
}
