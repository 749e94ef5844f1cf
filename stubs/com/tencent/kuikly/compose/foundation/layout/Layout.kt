// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.layout), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.foundation.layout

import androidx.compose.foundation.layout.fillMaxSize as xfillMaxSize
import androidx.compose.foundation.layout.padding as xpadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

typealias Arrangement = androidx.compose.foundation.layout.Arrangement
typealias ColumnScope = androidx.compose.foundation.layout.ColumnScope
typealias RowScope = androidx.compose.foundation.layout.RowScope
typealias BoxScope = androidx.compose.foundation.layout.BoxScope

@Composable
fun Column(
    modifier: Modifier = Modifier,
    verticalArrangement: androidx.compose.foundation.layout.Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = androidx.compose.foundation.layout.Column(modifier, verticalArrangement, horizontalAlignment, content)

fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = xfillMaxSize(fraction)
fun Modifier.padding(all: Dp): Modifier = xpadding(all)
fun Modifier.padding(horizontal: Dp = Dp(0f), vertical: Dp = Dp(0f)): Modifier = xpadding(horizontal, vertical)
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)): Modifier =
    xpadding(start, top, end, bottom)
