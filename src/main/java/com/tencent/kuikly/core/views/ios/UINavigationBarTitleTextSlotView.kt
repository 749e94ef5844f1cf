/*
 * Its only effect is on the navigation bar it was given, which is owned elsewhere and only written
 * to here. On init, it builds a title text scope and applies the captured attributes to that bar.
 * On removal, it writes an empty title and subtitle and sets the large title mode to Never.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.Event

/**
 * Zero-sized placeholder that applies its title text attributes to [navigationBar].
 */
class UINavigationBarTitleTextSlotView(
    private val navigationBar: UINavigationBarView,
    private val titleTextInit: UINavigationBarTitleTextScope.() -> Unit,
) : DeclarativeBaseView<Attr, Event>() {

    override fun viewName(): String = "KRView"

    override fun createAttr(): Attr = Attr()

    override fun createEvent(): Event = Event()

    override fun willInit() {
        super.willInit()
        attr {
            absolutePosition(0f, 0f)
            size(0f, 0f)
        }
        // The title is applied during willInit, after the zero size is set.
        applyTitleTextToNavigationBar()
    }

    override fun willRemoveFromParentView() {
        /* Clear the title text applied to the navigation bar. */
        navigationBar.attr {
            applyTitleText {
                title("")
                subtitle("")
                largeTitle(UILargeTitleDisplayMode.Never)
            }
        }
        super.willRemoveFromParentView()
    }

    private fun applyTitleTextToNavigationBar() {
        // A fresh scope is built and titleTextInit runs again on each call; only the block it
        // captures is applied.
        val scope = UINavigationBarTitleTextScope().apply(titleTextInit)
        navigationBar.attr {
            applyTitleText(scope.attrBlock)
        }
    }
}
