// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.graphics), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.graphics

typealias Color = androidx.compose.ui.graphics.Color

fun Color(color: Long): Color = androidx.compose.ui.graphics.Color(color)
fun Color(color: Int): Color = androidx.compose.ui.graphics.Color(color)
fun Color(red: Float, green: Float, blue: Float, alpha: Float = 1f): Color =
    androidx.compose.ui.graphics.Color(red, green, blue, alpha)
fun Color(red: Int, green: Int, blue: Int, alpha: Int = 0xFF): Color =
    androidx.compose.ui.graphics.Color(red, green, blue, alpha)
