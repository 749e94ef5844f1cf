/*
 * A zero-sized container placed at the origin that holds title content for the navigation bar it
 * was built with. Title text added through it is mounted as a slot view, which writes its
 * attributes onto that bar. Custom content instead becomes a title host child of this region.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event

open class UINavigationBarTitleRegionView(
    internal val navigationBar: UINavigationBarView,
) : ViewContainer<UINavigationBarTitleRegionAttr, Event>() {

    override fun createAttr(): UINavigationBarTitleRegionAttr = UINavigationBarTitleRegionAttr()

    override fun createEvent(): Event = Event()

    override fun viewName(): String = "KRView"

    override fun willInit() {
        super.willInit()
        attr {
            // With zero size at the origin, the region itself takes no visible space, and its
            // children carry the content.
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
    }

    /** Skips subviews whose flex node is already attached to this view. */
    override fun insertDomSubView(subView: DeclarativeBaseView<*, *>, index: Int) {
        if (subView.flexNode.parent == this.flexNode) {
            return
        }
        super.insertDomSubView(subView, index)
    }

    fun text(init: UINavigationBarTitleTextScope.() -> Unit) {
        // Passes the stored bar so the slot writes onto that bar rather than onto this region.
        mountUINavigationBarTitleText(navigationBar, init)
    }

    fun titleContent(init: UINavigationBarTitleView.() -> Unit) {
        // Without UIKit chrome support, no child is added and init never runs.
        if (!uiKitChromeSupported()) {
            return
        }
        addChild(UINavigationBarTitleView(), init)
    }
}
