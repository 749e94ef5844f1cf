// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.shape), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.foundation.shape

import androidx.compose.ui.unit.Dp

typealias RoundedCornerShape = androidx.compose.foundation.shape.RoundedCornerShape

val CircleShape: RoundedCornerShape = androidx.compose.foundation.shape.CircleShape

/**
 * Dp forms only; Compose also has percent, px and CornerSize forms.
 */
fun RoundedCornerShape(size: Dp): RoundedCornerShape = androidx.compose.foundation.shape.RoundedCornerShape(size)
fun RoundedCornerShape(topStart: Dp = Dp(0f), topEnd: Dp = Dp(0f), bottomEnd: Dp = Dp(0f), bottomStart: Dp = Dp(0f)): RoundedCornerShape =
    androidx.compose.foundation.shape.RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart)
