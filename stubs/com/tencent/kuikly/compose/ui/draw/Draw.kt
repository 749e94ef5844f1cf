// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.draw), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip as xclip
import androidx.compose.ui.draw.clipToBounds as xclipToBounds
import androidx.compose.ui.draw.drawBehind as xdrawBehind
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope

fun Modifier.clip(shape: Shape): Modifier = xclip(shape)
fun Modifier.clipToBounds(): Modifier = xclipToBounds()
fun Modifier.drawBehind(onDraw: DrawScope.() -> Unit): Modifier = xdrawBehind(onDraw)
