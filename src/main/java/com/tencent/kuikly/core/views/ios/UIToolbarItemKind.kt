package com.tencent.kuikly.core.views.ios

/**
 * Toolbar item kind: a regular item or a flexible / fixed space.
 */
public enum class UIToolbarItemKind(public val value: String) {
    /**
     * value is the string sent under "kind"; renaming a case leaves it unchanged.
     */
    Item("item"),
    FlexibleSpace("flexibleSpace"),
    FixedSpace("fixedSpace"),
}
