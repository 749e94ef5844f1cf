package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.ui.geometry.CornerRadius
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.unit.dp

private fun isToggled(state: MutableState<Boolean>) = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFloat(state: MutableState<Float>): Float? = state.value

private fun setLevel(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLevel(state: MutableState<Int>) = state.value

private fun readRatio(state: MutableState<Float>) = state.value

private fun setRatio(state: MutableState<Float>, value: Float) { state.value = value }

private fun fogProgress(tracking: State<Float>) = tracking.value

private fun onLevelPicked(level: Int, state: MutableState<Int>) { settleLevel(state, level) }

private fun settleLevel(state: MutableState<Int>, value: Int) {
    Skin.updateFogLevel(value)
    setLevel(state, readLevel(state) + 1)
}

// Draws the three-lane track, then the pill marking the selected level, shrunk by the current progress.
private fun drawFogLevelBar(
    fill: Color,
    border: Color,
    level: Float,
    accentFill: Color,
    accentBorder: Color,
    tracking: State<Float>,
    scope: DrawScope,
) {
    val width = scope.size.width
    val height = scope.size.height
    if (width <= 0f || height <= 0f) return
    val borderWidth = scope.run { 0.85f.dp.toPx() }
    drawPill(scope, borderWidth, 0f, 0f, width, height, fill, border)

    val lane = width / 3f
    // Capping margin at a quarter of the lane and the height keeps the inner pill at least half
    // their size on small bars.
    val margin = minOf(scope.run { 3.5f.dp.toPx() }, lane * 0.25f, height * 0.25f)
    val toggleWidth = (lane - margin * 2f) * (1f - fogProgress(tracking) * 0.025f)
    val toggleHeight = (height - margin * 2f) * (1f - fogProgress(tracking) * 0.06f)
    // Level 1 centres at 1.5 lanes; a width of 300 gives 150.
    val center = lane * (level.coerceIn(0f, 2f) + 0.5f)
    // The clamp range is never inverted: margin is at most a quarter lane, so toggleWidth is at
    // least half a lane and width - margin - toggleWidth stays at or above margin.
    val left = (center - toggleWidth * 0.5f).coerceIn(margin, width - margin - toggleWidth)
    val top = (height - toggleHeight) * 0.5f
    drawPill(scope, borderWidth, left, top, toggleWidth, toggleHeight, accentFill, accentBorder)
}

// Filled rounded pill with a stroked border inset by half the stroke width.
private fun drawPill(
    scope: DrawScope,
    borderWidth: Float,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    fill: Color,
    border: Color,
) {
    if (width <= 0f || height <= 0f) return
    val radius = minOf(width, height) * 0.5f
    scope.drawRoundRect(
        color = fill,
        topLeft = Offset(left, top),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius),
    )
    // Capping the stroke at half the radius keeps radius - half positive, so the inset border
    // keeps its rounded corners.
    val stroke = minOf(borderWidth, radius * 0.5f)
    // A stroke straddles its path, so insetting by half keeps it inside the fill.
    val half = stroke * 0.5f
    scope.drawRoundRect(
        color = border,
        topLeft = Offset(left + half, top + half),
        size = Size(width - stroke, height - stroke),
        cornerRadius = CornerRadius(radius - half),
        style = Stroke(width = stroke),
    )
}
