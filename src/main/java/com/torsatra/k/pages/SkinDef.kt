/*
 * Holds one skin's palette: its key, display name and tag, a dark flag, and the named colors that
 * Skin.def exposes to drawing code.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.graphics.Color

class SkinDef(
    val key: String, val name: String, val tag: String, val dark: Boolean,
    val bg: Color, val surface: Color, val surface2: Color,
    val ink: Color, val dim: Color, val dim2: Color,
    val line: Color, val line2: Color,
    val accent: Color, val onAccent: Color, val accentBg: Color, val accentBg2: Color, val accentLine: Color,
    val jyc: Color,
    val ok: Color, val warn: Color, val bad: Color,
)
