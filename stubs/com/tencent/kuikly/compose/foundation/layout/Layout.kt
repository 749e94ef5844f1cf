// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.layout), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.foundation.layout

import androidx.compose.foundation.layout.aspectRatio as xaspectRatio
import androidx.compose.foundation.layout.fillMaxHeight as xfillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize as xfillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth as xfillMaxWidth
import androidx.compose.foundation.layout.height as xheight
import androidx.compose.foundation.layout.heightIn as xheightIn
import androidx.compose.foundation.layout.offset as xoffset
import androidx.compose.foundation.layout.padding as xpadding
import androidx.compose.foundation.layout.requiredHeight as xrequiredHeight
import androidx.compose.foundation.layout.size as xsize
import androidx.compose.foundation.layout.width as xwidth
import androidx.compose.foundation.layout.widthIn as xwidthIn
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

@Composable
fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: androidx.compose.foundation.layout.Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.foundation.layout.Row(modifier, horizontalArrangement, verticalAlignment, content)

/**
 * Compose's Box also takes propagateMinConstraints; here it is always false.
 */
@Composable
fun Box(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit,
) = androidx.compose.foundation.layout.Box(modifier, contentAlignment, content = content)

@Composable
fun Box(modifier: Modifier) = androidx.compose.foundation.layout.Box(modifier)

@Composable
fun Spacer(modifier: Modifier) = androidx.compose.foundation.layout.Spacer(modifier)

fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = xfillMaxSize(fraction)
fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = xfillMaxWidth(fraction)
fun Modifier.fillMaxHeight(fraction: Float = 1f): Modifier = xfillMaxHeight(fraction)
fun Modifier.padding(all: Dp): Modifier = xpadding(all)
fun Modifier.padding(horizontal: Dp = Dp(0f), vertical: Dp = Dp(0f)): Modifier = xpadding(horizontal, vertical)
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)): Modifier =
    xpadding(start, top, end, bottom)
fun Modifier.size(size: Dp): Modifier = xsize(size)
fun Modifier.size(width: Dp, height: Dp): Modifier = xsize(width, height)
fun Modifier.width(width: Dp): Modifier = xwidth(width)
fun Modifier.height(height: Dp): Modifier = xheight(height)
fun Modifier.requiredHeight(height: Dp): Modifier = xrequiredHeight(height)
fun Modifier.widthIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = xwidthIn(min, max)
fun Modifier.heightIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = xheightIn(min, max)
fun Modifier.offset(x: Dp = Dp(0f), y: Dp = Dp(0f)): Modifier = xoffset(x, y)
/**
 * Compose's aspectRatio also takes matchHeightConstraintsFirst; here it is always false, so the
 * width constraints are tried first.
 */
fun Modifier.aspectRatio(ratio: Float): Modifier = xaspectRatio(ratio)
