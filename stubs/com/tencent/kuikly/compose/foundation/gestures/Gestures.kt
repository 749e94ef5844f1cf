// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.gestures), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.foundation.gestures

import androidx.compose.foundation.gestures.awaitEachGesture as xawaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown as xawaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation as xawaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures as xdetectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures as xdetectTapGestures
import androidx.compose.foundation.gestures.horizontalDrag as xhorizontalDrag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

typealias PressGestureScope = androidx.compose.foundation.gestures.PressGestureScope

suspend fun PointerInputScope.awaitEachGesture(block: suspend AwaitPointerEventScope.() -> Unit) =
    xawaitEachGesture(block)

suspend fun AwaitPointerEventScope.awaitFirstDown(requireUnconsumed: Boolean): PointerInputChange =
    xawaitFirstDown(requireUnconsumed)

suspend fun AwaitPointerEventScope.awaitHorizontalTouchSlopOrCancellation(
    pointerId: PointerId,
    onTouchSlopReached: (change: PointerInputChange, overSlop: Float) -> Unit,
): PointerInputChange? = xawaitHorizontalTouchSlopOrCancellation(pointerId, onTouchSlopReached)

suspend fun AwaitPointerEventScope.horizontalDrag(pointerId: PointerId, onDrag: (PointerInputChange) -> Unit): Boolean =
    xhorizontalDrag(pointerId, onDrag)

/**
 * There is no onDoubleTap here, so, as with Compose's detectTapGestures when that is left out,
 * each tap is reported without waiting to see whether a second tap follows.
 */
suspend fun PointerInputScope.detectTapGestures(
    onLongPress: ((Offset) -> Unit)? = null,
    onPress: suspend PressGestureScope.(Offset) -> Unit = {},
    onTap: ((Offset) -> Unit)? = null,
) = xdetectTapGestures(onLongPress = onLongPress, onPress = onPress, onTap = onTap)

suspend fun PointerInputScope.detectHorizontalDragGestures(
    onDragStart: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onDragCancel: () -> Unit = {},
    onHorizontalDrag: (change: PointerInputChange, dragAmount: Float) -> Unit,
) = xdetectHorizontalDragGestures(onDragStart, onDragEnd, onDragCancel, onHorizontalDrag)
