// Stand-in for Kuikly core: a colour as a 0xAARRGGBB value, sent to the renderer as its string.
package com.tencent.kuikly.core.base

class Color(private val hexColor: Long) {
    override fun toString(): String = hexColor.toString()
}
