// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.geometry), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.geometry

typealias Offset = androidx.compose.ui.geometry.Offset
typealias Size = androidx.compose.ui.geometry.Size
typealias Rect = androidx.compose.ui.geometry.Rect
typealias CornerRadius = androidx.compose.ui.geometry.CornerRadius

fun Offset(x: Float, y: Float): Offset = androidx.compose.ui.geometry.Offset(x, y)
fun Size(width: Float, height: Float): Size = androidx.compose.ui.geometry.Size(width, height)
fun CornerRadius(x: Float, y: Float = x): CornerRadius = androidx.compose.ui.geometry.CornerRadius(x, y)
