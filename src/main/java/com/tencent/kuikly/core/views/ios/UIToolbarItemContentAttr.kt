/*
 * Attributes for the custom-content toolbar item. The class extends ContainerAttr, so ordinary
 * container attributes apply as well, and each setter writes one string key and returns this.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ContainerAttr

/** `UIToolbarItemContent` 视图属性。 */
public open class UIToolbarItemContentAttr : ContainerAttr() {

    public fun title(title: String): UIToolbarItemContentAttr {
        with("title", title)
        return this
    }

    /** See [UIToolbarItemAttr.index]. */
    public fun index(index: Int): UIToolbarItemContentAttr {
        // The index is stored as its decimal string; for example, 2 becomes "2".
        with("index", index.toString())
        return this
    }

    override fun visibility(visibility: Boolean): UIToolbarItemContentAttr {
        super.visibility(visibility)
        return this
    }

    /**
     * Bar axis on which this content is placed.
     */
    public fun axis(axis: UIBarAxis): UIToolbarItemContentAttr {
        with("axis", axis.value)
        return this
    }
}
