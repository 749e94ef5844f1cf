/*
 * Native atmosphere view node that pairs RecallAtmosphereAttr with a plain Event under the view
 * name XLRRecallAtmosphere.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.Event

/** 大气效果的原生视图节点。 */
internal class RecallAtmosphereNode : DeclarativeBaseView<RecallAtmosphereAttr, Event>() {
    override fun createAttr() = RecallAtmosphereAttr()
    override fun createEvent() = Event()
    override fun viewName() = "XLRRecallAtmosphere"
}
