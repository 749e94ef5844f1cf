package com.torsatra.k.pages

import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** After a short delay, if no drag is active, animate the knob to the latest `checked` end (200ms, ease_out). */
private fun CoroutineScope.glassSwitchDragSettle(
    p: Animatable<Float, AnimationVector1D>,
    dragging: MutableState<Boolean>,
    latestChecked: State<Boolean>,
) = launch {
    // The 250 ms wait lets a new drag begin before the knob settles, so an active drag is not
    // overridden.
    delay(250)
    // The state is read only after the wait. If dragging, nothing is animated and the knob stays
    // under the drag.
    if (!dragging.value) {
        p.animateTo(
            if (latestChecked.value) 1f else 0f,
            animationSpec = tween(200, easing = KY_EASE_OUT),
        )
    }
}
