// Stand-in for Kuikly core: the props of a view node, set as `"key" with value`.
package com.tencent.kuikly.core.base

open class Attr {
    val props = LinkedHashMap<String, Any>()

    infix fun String.with(value: Any) {
        props[this] = value
    }

    fun touchEnable(enable: Boolean) {
        "touchEnable" with enable
    }
}
