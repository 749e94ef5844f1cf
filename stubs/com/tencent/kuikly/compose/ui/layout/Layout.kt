// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.layout), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot as xboundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned as xonGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged as xonSizeChanged
import androidx.compose.ui.unit.IntSize

typealias ContentScale = androidx.compose.ui.layout.ContentScale
typealias LayoutCoordinates = androidx.compose.ui.layout.LayoutCoordinates

fun LayoutCoordinates.boundsInRoot(): Rect = xboundsInRoot()
fun Modifier.onGloballyPositioned(onGloballyPositioned: (LayoutCoordinates) -> Unit): Modifier =
    xonGloballyPositioned(onGloballyPositioned)
fun Modifier.onSizeChanged(onSizeChanged: (IntSize) -> Unit): Modifier = xonSizeChanged(onSizeChanged)
