package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.CornerRadius
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.onSizeChanged
import com.tencent.kuikly.compose.ui.unit.dp

import kotlin.math.round

/**
 * The full track width spans this many stops. On a 300 px track, a 100 px drag moves one stop.
 */
private const val DRAG_SENSITIVITY = 3f

@Composable
internal fun FogLevelControl() {
    val fogLevel = Skin.fogLevel
    // The selected stop slides as a continuous float so a click (or drag release)
    // glides the thumb to its target instead of snapping.
    val fogAnim = remember { Animatable(fogLevel.toFloat()) }
    // True while the thumb tracks a live drag.
    val isDragging = remember { mutableStateOf(false) }
    // Render-only finger position. null once the thumb is following fogAnim.
    val dragPosition = remember { mutableStateOf<Float?>(null) }
    // Bumped on every settle so the glide effect below re-runs even when the level stays the same.
    val draggedStop = remember { mutableStateOf(0) }

    // Commits a stop and restarts the glide towards it.
    fun settle(target: Int) {
        Skin.updateFogLevel(target)
        draggedStop.value = draggedStop.value + 1
    }

    // 0 at rest, 1 while a drag is held; drives the thumb's highlight.
    val press = animateFloatAsState(
        if (isDragging.value) 1f else 0f,
        tween(if (isDragging.value) 100 else 420, easing = KY_EASE_OUT),
    )
    // The latest model level, for the drag handlers — they read it lazily,
    // after a recompose, so a stale capture would snap back to the old level.
    val level = rememberUpdatedState(fogLevel)
    // Track width in pixels, used to scale drag distance to stops.
    val widthPx = remember { mutableStateOf(0f) }

    val dragModifier = Modifier
        .fillMaxWidth()
        .height(42.dp)
        .onSizeChanged { widthPx.value = it.width.toFloat() }
        .pointerInput(Unit) {
            // A drag starts from any leftover drag position, else from the animated value, so the
            // thumb never jumps. Release rounds to the nearest stop (1.4 gives 1, 1.6 gives 2).
            // Cancel re-commits the current level, so the thumb glides back.
            detectHorizontalDragGestures(
                onDragStart = {
                    // 记录起始位置
                    dragPosition.value = dragPosition.value ?: fogAnim.value
                    isDragging.value = true
                },
                onDragEnd = {
                    isDragging.value = false
                    settle(round(dragPosition.value ?: fogAnim.value).toInt().coerceIn(0, 2))
                },
                onDragCancel = {
                    isDragging.value = false
                    settle(level.value)
                },
                onHorizontalDrag = { _, dragAmount ->
                    if (widthPx.value > 0f) {
                        // 根据拖动量调整位置
                        val newPos = ((dragPosition.value ?: fogAnim.value) + dragAmount / (widthPx.value / DRAG_SENSITIVITY)).coerceIn(0f, 2f)
                        // Clamped to 0..2 so the thumb stays inside the track. The width check
                        // above avoids dividing by zero before the first layout.
                        dragPosition.value = newPos
                    }
                }
            )
        }

    // Ease-out curve for the glide to the selected stop.
    val easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

    // Keyed on isDragging so releasing a drag restarts this glide, and on draggedStop so a settle
    // on the already-selected level still glides the thumb back to it.
    LaunchedEffect(fogLevel, draggedStop.value, isDragging.value) {
        // While a drag is held the thumb follows dragPosition, so no animation runs.
        if (isDragging.value) return@LaunchedEffect
        val dragTarget = dragPosition.value
        if (dragTarget != null) {
            // Moves the animation to where the finger let go, so the glide starts there rather
            // than from the previous animated value.
            fogAnim.snapTo(dragTarget)
            // snapTo suspends, so a new drag or a moved finger may arrive in the meantime;
            // dragPosition is then kept so the thumb is not pulled away from the finger.
            if (isDragging.value || dragPosition.value != dragTarget) return@LaunchedEffect
            dragPosition.value = null
        }
        fogAnim.animateTo(fogLevel.toFloat(), tween(360, easing = easing))
    }

    // Finger position while dragging, otherwise the animated level.
    val thumbPos = dragPosition.value ?: fogAnim.value

    // 预计算主题色值。
    val surfaceTint = Skin.def.surface.copy(if (Skin.dark) 0.52f else 0.42f)
    val inkSeg = Skin.def.ink.copy(if (Skin.dark) 0.15f else 0.11f)
    val accentSelA = if (Skin.dark) 0.25f + 0.05f * press.value else 0.13f + 0.05f * press.value
    val accentSelB = KY_ACCENT.copy(accentSelA)
    val accentSelC = KY_ACCENT.copy(if (Skin.dark) 0.40f else 0.25f)
    val selInk = if (Skin.dark) KY_INK else KY_ACCENT

    val tierLabels = listOf("静态雾景", "轻柔流动", "实时流雾")

    Box(
        modifier = dragModifier,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val radius = size.height / 2f
            drawRoundRect(color = surfaceTint, cornerRadius = CornerRadius(radius, radius))
            val stopWidth = size.width / 3f
            // Dividers sit at one third and two thirds of the width, between the three stops.
            for (stop in 1..2) {
                val x = stopWidth * stop
                drawLine(inkSeg, Offset(x, size.height * 0.3f), Offset(x, size.height * 0.7f), strokeWidth = 1f)
            }
            // The thumb grows slightly while pressed.
            val inset = 4f - 2f * press.value
            // Position is in stops: at 1.5 with a 100 px stopWidth, the thumb's left edge is 150
            // plus the inset.
            val thumbTopLeft = Offset(thumbPos * stopWidth + inset, inset)
            val thumbSize = Size(stopWidth - inset * 2f, size.height - inset * 2f)
            val thumbRadius = CornerRadius(thumbSize.height / 2f, thumbSize.height / 2f)
            drawRoundRect(accentSelB, thumbTopLeft, thumbSize, thumbRadius)
            drawRoundRect(accentSelC, thumbTopLeft, thumbSize, thumbRadius, style = Stroke(width = 1f))
        }
        Row(modifier = Modifier.fillMaxSize()) {
            tierLabels.forEachIndexed { index, label ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clickable { settle(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Labels follow the committed fogLevel, not the thumb, so the emphasis
                        // changes only after a settle.
                        val weight = if (fogLevel == index) 600 else 400
                        Text(
                            label,
                            fontSize = 12f,
                            color = if (fogLevel == index) selInk else KY_DIM2,
                            fontWeight = weight,
                            lineHeight = 20f,
                        )
                    }
                }
            }
        }
    }
}
