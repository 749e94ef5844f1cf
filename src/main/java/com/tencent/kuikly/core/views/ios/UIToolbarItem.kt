/*
 * Adds a single toolbar item directly to any container. It also gives views a helper that removes
 * their native view, but only when one has been created.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer

/** `UIToolbarItem`：单个 toolbar 项。 */
public fun ViewContainer<*, *>.UIToolbarItem(init: UIToolbarItemView.() -> Unit) {
    if (!uiKitChromeSupported()) return
    addChild(UIToolbarItemView(), init)
}

/** 若已创建 Native 视图则将其移除。 */
public fun DeclarativeBaseView<*, *>.detachUIToolbarNativeHost() {
    if (renderView != null) {
        removeRenderView()
    }
}
