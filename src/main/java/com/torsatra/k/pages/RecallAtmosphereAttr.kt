/*
 * Attributes for the atmosphere view: frame passes a packet string and turns touch off.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.Attr

/** 大气效果视图的属性：把帧数据包传给原生侧，且不响应触摸。 */
internal class RecallAtmosphereAttr : Attr() {
    fun frame(packet: String) {
        with("recallAtmosphere", packet)
        touchEnable(false)
    }
}
