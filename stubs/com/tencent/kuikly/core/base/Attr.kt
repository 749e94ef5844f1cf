// Stand-in for Kuikly core: the props of a view node, set as `"key" with value`.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.pager.IPager

open class Attr {
    val props = LinkedHashMap<String, Any>()

    /** The page of the node; a child takes it from its parent container when it is added. */
    lateinit var pager: IPager

    infix fun String.with(value: Any) {
        props[this] = value
    }

    @JvmName("withKey")
    fun with(key: String, value: Any) {
        props[key] = value
    }

    fun touchEnable(enable: Boolean) {
        "touchEnable" with enable
    }

    fun absolutePosition(top: Float, left: Float) {
        "position" with "absolute"
        "top" with top
        "left" with left
    }

    fun size(width: Float, height: Float) {
        "width" with width
        "height" with height
    }

    open fun visibility(visibility: Boolean): Attr {
        "visibility" with visibility
        return this
    }

    internal fun takePagerOf(parent: Attr) {
        if (parent::pager.isInitialized) {
            pager = parent.pager
        }
    }
}
