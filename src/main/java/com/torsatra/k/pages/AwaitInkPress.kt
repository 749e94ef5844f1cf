/*
 * Keeps the pressed flag true for as long as one press gesture lasts.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.gestures.PressGestureScope
import com.tencent.kuikly.compose.ui.geometry.Offset

// 按下时置 pressed，松开或取消后复位。
internal suspend fun PressGestureScope.awaitInkPress(pressed: MutableState<Boolean>, at: Offset) {
    pressed.value = true
    try {
        tryAwaitRelease()
    } finally {
        // The finally block runs whether the press is released, cancelled or its coroutine is
        // cancelled, so the flag is always cleared.
        pressed.value = false
    }
}
