// Stand-in for Kuikly core: a view node with its Attr and Event, named for the renderer.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event

abstract class DeclarativeBaseView<A : Attr, E : Event> {
    private val attrHolder: A by lazy { createAttr() }
    private val eventHolder: E by lazy { createEvent() }

    abstract fun createAttr(): A
    abstract fun createEvent(): E
    abstract fun viewName(): String

    fun getViewAttr(): A = attrHolder
    fun getViewEvent(): E = eventHolder

    fun attr(init: A.() -> Unit) {
        attrHolder.init()
    }
}
