/*
 * Declares the Kuikly view that pairs RealtimeFogAttr with the native view named XLRRealtimeFog,
 * using plain events.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.Event

class RealtimeFogNode : DeclarativeBaseView<RealtimeFogAttr, Event>() {
    override fun createAttr(): RealtimeFogAttr = RealtimeFogAttr()
    override fun createEvent(): Event = Event()
    override fun viewName(): String = "XLRRealtimeFog"
}
