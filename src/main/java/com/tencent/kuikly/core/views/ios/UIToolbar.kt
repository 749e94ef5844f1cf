/*
 * Builds a toolbar from a DSL block. The block first fills a UIToolbarScope, and then the lambdas
 * stored in the scope are replayed as sibling children of the container. A UIToolbarView is always
 * added for the bar, and a UIToolbarItemsHostView is added only if items were given. The
 * toolbarItem and toolbarItemContent extensions let item views be added from inside condition,
 * loop and bind directives.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.LoopDirectivesView

/** `UIToolbar`：`init { }` 内即为 `UIToolbarScope`。 */
public fun ViewContainer<*, *>.UIToolbar(init: UIToolbarScope.() -> Unit) {
    // When uiKitChromeSupported() is false, nothing is added and init never runs.
    if (!uiKitChromeSupported()) return
    val scope = UIToolbarScope().apply(init)
    installUIToolbar(scope)
}

private fun ViewContainer<*, *>.installUIToolbar(scope: UIToolbarScope) {
    addChild(UIToolbarView()) { scope.barInit?.invoke(this) }
    scope.itemsInit?.let { addChild(UIToolbarItemsHostView(), it) }
}

public fun ConditionView.toolbarItem(init: UIToolbarItemView.() -> Unit) {
    addChild(UIToolbarItemView(), init)
}

public fun ConditionView.toolbarItemContent(init: UIToolbarItemContentView.() -> Unit) {
    addChild(UIToolbarItemContentView(), init)
}

public fun <T> LoopDirectivesView<T>.toolbarItem(init: UIToolbarItemView.() -> Unit) {
    addChild(UIToolbarItemView(), init)
}

public fun <T> LoopDirectivesView<T>.toolbarItemContent(init: UIToolbarItemContentView.() -> Unit) {
    addChild(UIToolbarItemContentView(), init)
}

public fun BindDirectivesView.toolbarItem(init: UIToolbarItemView.() -> Unit) {
    addChild(UIToolbarItemView(), init)
}

public fun BindDirectivesView.toolbarItemContent(init: UIToolbarItemContentView.() -> Unit) {
    addChild(UIToolbarItemContentView(), init)
}
