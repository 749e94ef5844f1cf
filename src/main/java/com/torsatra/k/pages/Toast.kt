/*
 * Shows Session.toast as a bottom-centered dark pill that fades and rises in over 200 ms, holds
 * 1600 ms, fades out over 240 ms, then clears the message unless a newer one replaced it.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable fun AppToast() {
    val message = Session.toast
    // An empty string means no toast, so nothing is composed.
    if (message.isEmpty()) return
    val progress = remember { Animatable(0f) }
    // Keyed on the message, so a new message restarts the sequence and cancels the running one.
    LaunchedEffect(message) {
        // A replacing toast starts again from zero rather than from its current value.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(200, easing = KY_EASE_OUT))
        delay(1600)
        progress.animateTo(0f, tween(240, easing = KY_EASE_IN))
        // Clears only if the message is unchanged, so one set during the fade-out is kept.
        if (Session.toast == message) Session.toast = ""
    }
    Box(Modifier.fillMaxSize().tapNoIndication { })
    Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        Box(
            Modifier.graphicsLayer {
                alpha = progress.value
                // Progress 0 puts the pill 18 px below its place, 0.5 puts it 9 px below, and 1
                // puts it in place.
                translationY = (1f - progress.value) * 18f
            }.background(Color(0.1f, 0.09f, 0.08f, 0.9f), RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(message, fontSize = 12f, color = Color(1f, 1f, 1f), lineHeight = 19f)
        }
    }
}
