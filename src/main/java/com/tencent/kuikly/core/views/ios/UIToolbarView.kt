/*
 * Internal zero-size bar view pinned at 0,0 and rendered natively as KRUIToolbar. UIToolbar
 * creates it and runs the scope's collected attr blocks on it.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView

internal open class UIToolbarView : DeclarativeBaseView<UIToolbarAttr, UIToolbarEvent>() {
    override fun createAttr(): UIToolbarAttr = UIToolbarAttr()

    override fun createEvent(): UIToolbarEvent = UIToolbarEvent()

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
    }

    override fun viewName(): String = "KRUIToolbar"
}
