// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.graphics), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.graphics

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer as xgraphicsLayer

typealias Color = androidx.compose.ui.graphics.Color
typealias Brush = androidx.compose.ui.graphics.Brush
typealias ColorFilter = androidx.compose.ui.graphics.ColorFilter
typealias GraphicsLayerScope = androidx.compose.ui.graphics.GraphicsLayerScope
typealias Path = androidx.compose.ui.graphics.Path
typealias Shape = androidx.compose.ui.graphics.Shape
typealias SolidColor = androidx.compose.ui.graphics.SolidColor
typealias StrokeCap = androidx.compose.ui.graphics.StrokeCap
typealias StrokeJoin = androidx.compose.ui.graphics.StrokeJoin

fun Color(color: Long): Color = androidx.compose.ui.graphics.Color(color)
fun Color(color: Int): Color = androidx.compose.ui.graphics.Color(color)
fun Color(red: Float, green: Float, blue: Float, alpha: Float = 1f): Color =
    androidx.compose.ui.graphics.Color(red, green, blue, alpha)
fun Color(red: Int, green: Int, blue: Int, alpha: Int = 0xFF): Color =
    androidx.compose.ui.graphics.Color(red, green, blue, alpha)

fun Path(): Path = androidx.compose.ui.graphics.Path()

fun Modifier.graphicsLayer(block: GraphicsLayerScope.() -> Unit): Modifier = xgraphicsLayer(block)
/**
 * Alpha only; Compose's graphicsLayer also takes scale, rotation, translation and the other layer
 * parameters.
 */
fun Modifier.graphicsLayer(alpha: Float): Modifier = xgraphicsLayer(alpha = alpha)
