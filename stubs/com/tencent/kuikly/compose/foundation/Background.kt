// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.foundation

import androidx.compose.foundation.background as xbackground
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

fun Modifier.background(color: Color, shape: Shape = RectangleShape): Modifier = xbackground(color, shape)
fun Modifier.background(brush: Brush, shape: Shape = RectangleShape, alpha: Float = 1f): Modifier =
    xbackground(brush, shape, alpha)
