/*
 * Adds a toolbar item whose content is built from custom child views; it does nothing when
 * uiKitChromeSupported() is false.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer

/** `UIToolbarItemContent`：以自定义子视图作为 toolbar 项内容。 */
public fun ViewContainer<*, *>.UIToolbarItemContent(init: UIToolbarItemContentView.() -> Unit) {
    if (!uiKitChromeSupported()) return
    addChild(UIToolbarItemContentView(), init)
}
