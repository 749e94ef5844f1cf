package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event

/**
 * Zero-size host of the navigation bar items, like the toolbar items host.
 */
open class UINavigationBarItemsChromeView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr(): ContainerAttr = ContainerAttr()

    override fun createEvent(): Event = Event()

    override fun viewName(): String = "KRView"
}
