package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.geometry.Offset

/**
 * 一条连线：a、b 为两端点，width 为画笔宽度，opacity 为不透明度。
 */
data class RecallAirLine(val a: Offset, val b: Offset, val width: Float, val opacity: Float)
