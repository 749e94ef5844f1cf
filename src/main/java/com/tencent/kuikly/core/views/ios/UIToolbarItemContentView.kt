/*
 * Container view that hosts custom toolbar content. Unlike the bar and item views, it is only
 * pinned at 0,0 and not given zero size, so its own size is left to attributes.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer

/**
 * toolbar 项自定义内容的宿主 View。
 */
public open class UIToolbarItemContentView :
    ViewContainer<UIToolbarItemContentAttr, UIToolbarItemContentEvent>() {

    override fun createAttr(): UIToolbarItemContentAttr = UIToolbarItemContentAttr()

    override fun createEvent(): UIToolbarItemContentEvent = UIToolbarItemContentEvent()

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
        }
    }

    override fun willRemoveFromParentView() {
        // Drops any native view that was created, then lets the base class finish the removal.
        detachUIToolbarNativeHost()
        super.willRemoveFromParentView()
    }

    override fun viewName(): String = "KRUIToolbarItemContentHost"
}
