// Stand-in for Kuikly core: the directive nodes (if / for / bind) that hold the children they add.
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event

abstract class DirectivesView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr(): ContainerAttr = ContainerAttr()
    override fun createEvent(): Event = Event()
    override fun viewName(): String = "KRView"
}

class ConditionView : DirectivesView()

class LoopDirectivesView<T> : DirectivesView()

class BindDirectivesView : DirectivesView()
