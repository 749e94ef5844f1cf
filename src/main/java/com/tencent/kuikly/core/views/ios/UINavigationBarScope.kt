/*
 * Collects configuration blocks for a navigation bar. Attribute blocks accumulate across calls,
 * while the item and title creators are replaced by each later call.
 */
package com.tencent.kuikly.core.views.ios

class UINavigationBarScope {
    internal var barInit: (UINavigationBarView.() -> Unit)? = null
    internal var itemsChromeCreator: (UINavigationBarItemsChromeView.() -> Unit)? = null
    internal var titleCreator: (UINavigationBarTitleRegionView.() -> Unit)? = null

    fun attr(init: UINavigationBarAttr.() -> Unit) {
        // Capturing the previous block chains the calls, so attr { a } followed by attr { b } runs
        // a and then b, rather than keeping only b.
        val prev = barInit
        barInit = {
            prev?.invoke(this)
            attr(init)
        }
    }

    fun items(init: UINavigationBarItemsChromeView.() -> Unit) {
        itemsChromeCreator = init
    }

    fun title(init: UINavigationBarTitleRegionView.() -> Unit) {
        titleCreator = init
    }
}
