/*
 * Typed setters that write navigation bar title keys into a wrapped Attr. Each setter returns this
 * wrapper, so calls can be chained. Numbers and colors are stored as their toString text, and
 * enums as their value string.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.FontWeight

open class UINavigationBarTitleTextAttr(
    private val sink: Attr,
) {
    /**
     * Wraps sink.with in apply, so each setter returns this wrapper rather than the Attr.
     */
    private fun prop(key: String, value: Any) = apply { sink.with(key, value) }

    fun title(title: String) = prop("title", title)

    fun largeTitle(mode: UILargeTitleDisplayMode) = prop("largeTitle", mode.value)

    fun titleFontFamily(family: String) = prop("titleFontFamily", family)

    fun titleFontWeight(weight: String) = prop("titleFontWeight", weight)

    /**
     * Both enum overloads reduce to the string overload, so every weight ends up under the same
     * titleFontWeight key.
     */
    fun titleFontWeight(weight: UINavigationBarTitleFontWeight) = titleFontWeight(weight.value)

    fun titleFontWeight(weight: FontWeight) = titleFontWeight(weight.value)

    /**
     * For example, 17f is written as the string 17.0.
     */
    fun titleFontSize(size: Float) = prop("titleFontSize", size.toString())

    fun largeTitleFontSize(size: Float) = prop("largeTitleFontSize", size.toString())

    fun titleColor(color: Color) = prop("titleColor", color.toString())

    fun titleKern(kern: Float) = prop("titleKern", kern.toString())

    /**
     * The offsets and radius default to 0f, so only the color must be given; all four shadow keys
     * are written on every call.
     */
    fun titleShadow(
        color: Color,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
        radius: Float = 0f,
    ) = apply {
        prop("titleShadowColor", color.toString())
        prop("titleShadowOffsetX", offsetX.toString())
        prop("titleShadowOffsetY", offsetY.toString())
        prop("titleShadowRadius", radius.toString())
    }

    /**
     * Writes one key per axis, and both are always set together.
     */
    fun titleOffset(x: Float, y: Float) = apply {
        prop("titleOffsetX", x.toString())
        prop("titleOffsetY", y.toString())
    }

    fun subtitle(subtitle: String) = prop("subtitle", subtitle)

    fun largeSubtitle(subtitle: String) = prop("largeSubtitle", subtitle)
}
