// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.foundation

import androidx.compose.foundation.background as xbackground
import androidx.compose.foundation.border as xborder
import androidx.compose.foundation.clickable as xclickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier = xbackground(color, shape)
fun Modifier.background(brush: Brush, shape: Shape = RectangleShape, alpha: Float = 1f): Modifier =
    xbackground(brush, shape, alpha)

fun Modifier.border(width: Dp, color: Color, shape: Shape): Modifier = xborder(width, color, shape)

/**
 * Only onClick is taken, so the click is always enabled and has no label or role, all of which
 * Compose's clickable lets a caller set.
 */
fun Modifier.clickable(onClick: () -> Unit): Modifier = xclickable(onClick = onClick)

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) =
    androidx.compose.foundation.Canvas(modifier, onDraw)

@Composable
fun Image(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) = androidx.compose.foundation.Image(
    painter = painter, contentDescription = contentDescription, modifier = modifier,
    contentScale = contentScale, alpha = alpha, colorFilter = colorFilter,
)
