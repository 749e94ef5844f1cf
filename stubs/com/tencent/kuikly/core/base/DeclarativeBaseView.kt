// Stand-in for Kuikly core: a view node with its Attr and Event, named for the renderer.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.layout.FlexNode
import com.tencent.kuikly.core.layout.Frame

abstract class DeclarativeBaseView<A : Attr, E : Event> {
    private val attrHolder: A by lazy { createAttr() }
    private val eventHolder: E by lazy { createEvent() }

    /** The layout node; its parent is the node of the container this view was inserted into. */
    val flexNode = FlexNode()

    /** The native view drawn for this node; the stand-in renders none of these nodes natively. */
    var renderView: RenderView? = null
        private set

    abstract fun createAttr(): A
    abstract fun createEvent(): E
    abstract fun viewName(): String

    fun getViewAttr(): A = attrHolder
    fun getViewEvent(): E = eventHolder

    fun attr(init: A.() -> Unit) {
        attrHolder.init()
    }

    /** Called when the node is added to a container, before its init block runs. */
    open fun willInit() {}

    open fun willRemoveFromParentView() {}

    open fun layoutFrameDidChanged(frame: Frame) {}

    fun removeRenderView() {
        renderView = null
    }
}
