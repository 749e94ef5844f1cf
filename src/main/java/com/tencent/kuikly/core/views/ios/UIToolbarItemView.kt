/*
 * Zero-size view pinned at 0,0 that the native side renders as one toolbar item, configured
 * through UIToolbarItemAttr. Before it is removed from its parent, it removes its native view if
 * one was created.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView

/**
 * UIToolbarItem — 单个 toolbar 项。
 */
public open class UIToolbarItemView : DeclarativeBaseView<UIToolbarItemAttr, UIToolbarItemEvent>() {
    override fun createAttr(): UIToolbarItemAttr = UIToolbarItemAttr()

    override fun createEvent(): UIToolbarItemEvent = UIToolbarItemEvent()

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
    }

    override fun willRemoveFromParentView() {
        detachUIToolbarNativeHost()
        super.willRemoveFromParentView()
    }

    override fun viewName(): String = "KRUIToolbarItem"
}
