// Stand-in for Kuikly core: a view node that holds child nodes, added with their init blocks.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event

abstract class ViewContainer<A : ContainerAttr, E : Event> : DeclarativeBaseView<A, E>() {

    fun <T : DeclarativeBaseView<*, *>> addChild(child: T, init: T.() -> Unit) {
        child.getViewAttr().takePagerOf(getViewAttr())
        child.willInit()
        child.init()
        insertDomSubView(child, flexNode.children.size)
    }

    open fun insertDomSubView(subView: DeclarativeBaseView<*, *>, index: Int) {
        flexNode.children.add(index, subView.flexNode)
        subView.flexNode.parent = flexNode
    }
}
