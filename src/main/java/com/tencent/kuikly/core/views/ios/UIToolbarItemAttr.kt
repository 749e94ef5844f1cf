/*
 * Each setter writes one string-valued key onto the item's attributes and returns this so calls
 * can chain. Several setters are conveniences that convert their argument and forward it to
 * another setter.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.attr.ImageUri

/** `UIToolbarItem` 视图属性。 */
public open class UIToolbarItemAttr : Attr() {

    public fun symbol(name: String): UIToolbarItemAttr {
        with("symbol", name)
        return this
    }

    public fun src(src: String): UIToolbarItemAttr {
        with("src", src)
        return this
    }

    /**
     * Resolves the ImageUri against the current page name into a URL string. It then stores that
     * string under the same src key as the String overload, so the later call wins.
     */
    public fun src(uri: ImageUri): UIToolbarItemAttr = src(uri.toUrl(pager.pageName))

    public fun symbolRendering(rendering: UIBarButtonItemSymbolRendering): UIToolbarItemAttr {
        // The enum value is stored under the key template, so symbolRendering and
        // template(Boolean) overwrite each other.
        with("template", rendering.value)
        return this
    }

    /**
     * true maps to Template and false maps to Original, and both are forwarded to symbolRendering.
     */
    public fun template(template: Boolean): UIToolbarItemAttr =
        symbolRendering(if (template) UIBarButtonItemSymbolRendering.Template else UIBarButtonItemSymbolRendering.Original)

    public fun title(title: String): UIToolbarItemAttr {
        with("title", title)
        return this
    }

    public fun tintColor(color: Color): UIToolbarItemAttr {
        with("tintColor", color.toString())
        return this
    }

    public fun kind(kind: UIToolbarItemKind): UIToolbarItemAttr {
        with("kind", kind.value)
        return this
    }

    public fun spaceWidth(width: Float): UIToolbarItemAttr {
        with("spaceWidth", width.toString())
        return this
    }

    /**
     * Position of this item within the toolbar.
     */
    public fun index(index: Int): UIToolbarItemAttr {
        with("index", index.toString())
        return this
    }

    override fun visibility(visibility: Boolean): UIToolbarItemAttr {
        super.visibility(visibility)
        return this
    }

    /**
     * Bar axis on which this item is placed.
     */
    public fun axis(axis: UIBarAxis): UIToolbarItemAttr {
        with("axis", axis.value)
        return this
    }
}
