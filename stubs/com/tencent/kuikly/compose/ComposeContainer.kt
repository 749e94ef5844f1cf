// Stand-in for Kuikly Compose: a page object that keeps the content set in willInit().
package com.tencent.kuikly.compose

import androidx.compose.runtime.Composable

open class ComposeContainer {
    var pageData: Map<String, Any> = emptyMap()
    internal var content: (@Composable () -> Unit)? = null

    open fun willInit() {}
}

fun ComposeContainer.setContent(content: @Composable () -> Unit) {
    this.content = content
}
