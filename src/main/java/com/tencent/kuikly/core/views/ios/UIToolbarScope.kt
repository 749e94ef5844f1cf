/*
 * Collects the toolbar DSL for UIToolbar. Repeated attr calls are chained so that each one runs in
 * call order on the bar view, while items keeps only the last block passed.
 */
package com.tencent.kuikly.core.views.ios

/** `UIToolbar { }` 作用域：`attr` / `items`。 */
public class UIToolbarScope {

    internal var barInit: (UIToolbarView.() -> Unit)? = null
    internal var itemsInit: (UIToolbarItemsHostView.() -> Unit)? = null

    public fun attr(init: UIToolbarAttr.() -> Unit) {
        val prev = barInit
        barInit = {
            prev?.invoke(this)
            attr(init)
        }
    }

    public fun items(init: UIToolbarItemsHostView.() -> Unit) {
        itemsInit = init
    }
}
