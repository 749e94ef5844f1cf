/*
 * Adds a navigation bar title host view as a child, and skips it when UIKit chrome is unsupported.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.UINavigationBarTitle(init: UINavigationBarTitleView.() -> Unit) {
    if (!uiKitChromeSupported()) {
        return
    }
    addChild(UINavigationBarTitleView(), init)
}
