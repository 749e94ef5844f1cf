package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color

/** `UIToolbar` 视图属性。 */
public open class UIToolbarAttr : Attr() {

    public fun tintColor(color: Color): UIToolbarAttr {
        with("tintColor", color.toString())
        return this
    }

    override fun visibility(visibility: Boolean): UIToolbarAttr {
        // Overridden only to narrow the return type, so chained calls keep returning
        // UIToolbarAttr.
        super.visibility(visibility)
        return this
    }

    /**
     * Inset from the leading edge. Negative values are clamped to 0.
     */
    public fun leadingInset(inset: Float): UIToolbarAttr {
        // Clamped before sending, so -4f goes out as "0.0" and the key never holds a negative
        // inset.
        with("leadingInset", inset.coerceAtLeast(0f).toString())
        return this
    }

    /** Inset from the trailing edge. See [leadingInset]. */
    public fun trailingInset(inset: Float): UIToolbarAttr {
        with("trailingInset", inset.coerceAtLeast(0f).toString())
        return this
    }
}
