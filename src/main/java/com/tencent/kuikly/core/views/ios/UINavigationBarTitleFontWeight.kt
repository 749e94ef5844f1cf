/*
 * Enumerates title font weights by name, each with a lowercase string value; Regular and Normal
 * are separate entries.
 */
package com.tencent.kuikly.core.views.ios

enum class UINavigationBarTitleFontWeight(val value: String) {
    Ultralight("ultralight"),
    Thin("thin"),
    Light("light"),
    Regular("regular"),
    Normal("normal"),
    Medium("medium"),
    Semibold("semibold"),
    Bold("bold"),
    Heavy("heavy"),
    Black("black"),
}
