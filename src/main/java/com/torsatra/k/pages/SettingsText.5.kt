package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun GlassSwitch(
    checked: Boolean,
    confirmExternally: Boolean = false,
    onChange: (Boolean) -> Unit
) {
    val trackW = 44.dp
    val trackH = 26.dp
    val thumbD = 20.dp
    val pad = 3.dp
    // Thumb travel is 44 - 20 - 2*3 = 18dp, so the thumb sits 3dp from either end of the track.
    val travelDp = trackW - thumbD - pad * 2
    val cap = RoundedCornerShape(999.dp)
    // Thumb position from 0 (off) to 1 (on); it also drives the accent fill alpha.
    val fill = remember { Animatable(if (checked) 1f else 0f) }
    var dragging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val liftScale by animateFloatAsState(
        targetValue = if (dragging) 1f else 0f,
        animationSpec = tween(120, easing = KY_EASE_OUT)
    )

    LaunchedEffect(checked) {
        val target = if (checked) 1f else 0f
        // Skipped mid-drag so a prop change does not fight the finger. Once the drag ends, a
        // changed checked still animates because snapTo left a different target.
        if (!dragging && fill.targetValue != target) {
            fill.animateTo(target, tween(200, easing = KY_EASE_OUT))
        }
    }

    // pointerInput(Unit) never restarts, so the gesture callbacks read these holders to see the
    // latest props.
    val checkedState by rememberUpdatedState(checked)
    val onChangeState by rememberUpdatedState(onChange)
    val confirmExternallyState by rememberUpdatedState(confirmExternally)

    Box(
        Modifier
            .size(trackW, trackH)
            .clip(cap)
            .glassMaterial(
                shape = cap,
                pressed = if (dragging) 1f else 0f,
                control = true
            )
            .background(KY_ACCENT.copy(alpha = fill.value * 0.58f))
            .pointerInput(Unit) {
                // The floor of 1 keeps the drag division finite.
                val travelPx = travelDp.toPx().coerceAtLeast(1f)
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        dragging = false
                        val target = fill.value >= 0.5f
                        if (target != checkedState) {
                            onChangeState(target)
                            // The parent may reject the change, so the thumb settles to whatever
                            // checked is now. If the parent accepts later, the effect above moves
                            // it again.
                            if (confirmExternallyState) {
                                scope.launch {
                                    // A new drag may have begun before this coroutine runs.
                                    if (!dragging) {
                                        fill.animateTo(if (checkedState) 1f else 0f, tween(200, easing = KY_EASE_OUT))
                                    }
                                }
                            }
                        } else {
                            // Dropped on the current side, so it springs back with no change
                            // reported.
                            scope.launch { fill.animateTo(if (target) 1f else 0f, tween(200, easing = KY_EASE_OUT)) }
                        }
                    },
                    onDragCancel = {
                        dragging = false
                        scope.launch { fill.animateTo(if (checkedState) 1f else 0f, tween(200, easing = KY_EASE_OUT)) }
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        val next = (fill.value + dragAmount / travelPx).coerceIn(0f, 1f)
                        scope.launch { fill.snapTo(next) }
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .offset(x = pad + travelDp * fill.value)
                .size(thumbD)
                .graphicsLayer {
                    // The thumb grows by up to 6% while dragged.
                    scaleX = 1f + liftScale * 0.06f
                    scaleY = 1f + liftScale * 0.06f
                }
                .clip(cap)
                .background(if (Skin.dark) Color(0.93f, 0.93f, 0.94f) else Color.White)
                .border(1.dp, (if (Skin.dark) Color.White else Skin.def.ink).copy(alpha = if (Skin.dark) 0.22f else 0.12f), cap)
        )
    }
}
