/*
 * Routes title text settings to a navigation bar's attributes, either directly on the bar or
 * through a zero-sized slot view mounted in any container. Both paths run the scope's init to
 * capture an attribute block, then apply that block through a wrapper around the bar's Attr.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer

fun UINavigationBarAttr.applyTitleText(block: UINavigationBarTitleTextAttr.() -> Unit) {
    UINavigationBarTitleTextAttr(this).block()
}

fun UINavigationBarView.titleText(init: UINavigationBarTitleTextScope.() -> Unit) {
    val scope = UINavigationBarTitleTextScope().apply(init)
    attr {
        applyTitleText(scope.attrBlock)
    }
}

fun ViewContainer<*, *>.mountUINavigationBarTitleText(
    navigationBar: UINavigationBarView,
    init: UINavigationBarTitleTextScope.() -> Unit,
) {
    if (!uiKitChromeSupported()) {
        return
    }
    // An empty init is passed because the slot view runs its own title init in willInit.
    addChild(UINavigationBarTitleTextSlotView(navigationBar, init)) {}
}
