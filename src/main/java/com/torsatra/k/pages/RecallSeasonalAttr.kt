/*
 * Passes one frame string through to the native view and turns touch off.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.Attr

// 把一帧数据原样交给原生视图，且不接收触摸。
internal class RecallSeasonalAttr : Attr() {
  fun frame(packet: String) {
    "recallSeasonalFrame" with packet
    touchEnable(false)
  }
}
