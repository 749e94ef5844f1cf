package com.tencent.kuikly.core.views.ios

/**
 * value is the string sent under "template".
 */
enum class UIBarButtonItemSymbolRendering(val value: String) {
    Template("template"),
    Original("original"),
}
