package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class UiKitChromeTest {

    private class Root : ViewContainer<ContainerAttr, Event>() {
        var inserted = 0
        override fun createAttr() = ContainerAttr()
        override fun createEvent() = Event()
        override fun viewName() = "KRView"
        override fun insertDomSubView(subView: DeclarativeBaseView<*, *>, index: Int) {
            inserted++
            super.insertDomSubView(subView, index)
        }
    }

    @Test
    fun chromeMountsNothingOnAndroid() {
        val root = Root()
        var ran = false
        root.UIToolbar { ran = true }
        root.mountUINavigationBar { ran = true }
        assertFalse(ran)
        assertEquals(0, root.inserted)
    }
}
