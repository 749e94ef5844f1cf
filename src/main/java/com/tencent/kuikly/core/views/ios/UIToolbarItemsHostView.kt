/*
 * Zero-size container pinned at 0,0 that collects toolbar item and content views. It exposes
 * toolbarItem and toolbarItemContent builders for use inside items { }. It also overrides DOM
 * insertion so that a child whose flex node already sits under this node goes no further.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event

/**
 * toolbar 项的宿主容器。
 */
public open class UIToolbarItemsHostView : ViewContainer<UIToolbarItemsHostAttr, Event>() {

    override fun createAttr(): UIToolbarItemsHostAttr = UIToolbarItemsHostAttr()

    override fun createEvent(): Event = Event()

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
    }

    override fun insertDomSubView(subView: DeclarativeBaseView<*, *>, index: Int) {
        // 已挂在本节点 flex 树下的子视图不重复插入
        if (subView.flexNode.parent == flexNode) {
            return
        }
        // Only children not yet parented to this flex node reach the base insertion.
        super.insertDomSubView(subView, index)
    }

    public fun toolbarItem(init: UIToolbarItemView.() -> Unit) {
        addChild(UIToolbarItemView(), init)
    }

    public fun toolbarItemContent(init: UIToolbarItemContentView.() -> Unit) {
        addChild(UIToolbarItemContentView(), init)
    }

    /**
     * The native side renders it as a plain KRView, not as a toolbar-specific view.
     */
    override fun viewName(): String = "KRView"
}
