/*
 * Hosts custom title content for a navigation bar on the native side, placed absolutely at the
 * origin with its size left to layout. Whenever its layout frame changes, it calls the native
 * syncTitleAttachment method, and before removal it detaches the native host.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.layout.Frame

open class UINavigationBarTitleView : ViewContainer<UINavigationBarTitleAttr, UINavigationBarTitleEvent>() {
    override fun createAttr(): UINavigationBarTitleAttr = UINavigationBarTitleAttr()

    override fun createEvent(): UINavigationBarTitleEvent = UINavigationBarTitleEvent()

    override fun viewName(): String = "KRUINavigationBarTitleHost"

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
        }
    }

    override fun willRemoveFromParentView() {
        // Detaching happens before the base class removal runs.
        detachUIToolbarNativeHost()
        super.willRemoveFromParentView()
    }

    // Asks the native host to sync the title attachment whenever the layout frame changes.
    override fun layoutFrameDidChanged(frame: Frame) {
        super.layoutFrameDidChanged(frame)
        // renderView can be null, and in that case no sync is requested for this frame change.
        renderView?.callMethod(METHOD_SYNC_TITLE_ATTACHMENT)
    }

    companion object {
        const val METHOD_SYNC_TITLE_ATTACHMENT = "syncTitleAttachment"
    }
}
