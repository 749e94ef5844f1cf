/*
 * Declares a navigation bar view that is pinned at 0,0 with zero size. The native side renders it
 * under the name KRUINavigationBar, using UINavigationBarAttr for attributes and
 * UINavigationBarEvent for events.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.DeclarativeBaseView

/**
 * UINavigationBar — 基于 UIKit 的原生导航栏，对应 Native 侧 `KRUINavigationBar`。
 */
open class UINavigationBarView : DeclarativeBaseView<UINavigationBarAttr, UINavigationBarEvent>() {
    override fun createAttr(): UINavigationBarAttr = UINavigationBarAttr()

    override fun createEvent(): UINavigationBarEvent = UINavigationBarEvent()

    override fun willInit() {
        super.willInit()
        // 绝对定位、零尺寸，不参与 flexbox 布局。
        attr {
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
    }

    override fun viewName(): String {
        // The native side uses this string to choose its view class.
        return "KRUINavigationBar"
    }
}
