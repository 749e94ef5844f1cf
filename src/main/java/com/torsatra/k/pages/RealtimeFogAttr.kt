/*
 * Sets the fog skin and motion attributes and disables touch.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.core.base.Attr

class RealtimeFogAttr : Attr() {

  fun configure(skin: String, moving: Boolean) {
    "fogSkin" with skin
    "fogMoving" with moving
    touchEnable(false)
  }
}
