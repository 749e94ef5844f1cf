// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.unit), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.unit

import androidx.compose.ui.unit.dp as xdp
import androidx.compose.ui.unit.sp as xsp

typealias Dp = androidx.compose.ui.unit.Dp
typealias TextUnit = androidx.compose.ui.unit.TextUnit
typealias IntSize = androidx.compose.ui.unit.IntSize

val Int.dp: Dp get() = this.xdp
val Float.dp: Dp get() = this.xdp
val Double.dp: Dp get() = this.xdp
val Int.sp: TextUnit get() = this.xsp
val Float.sp: TextUnit get() = this.xsp
val Double.sp: TextUnit get() = this.xsp
