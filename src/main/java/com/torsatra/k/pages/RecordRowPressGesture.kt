/*
 * Sets the shared pressed flag when a press starts and clears it in a finally block, so it resets
 * on both release and cancellation.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.gestures.PressGestureScope
import com.tencent.kuikly.compose.ui.geometry.Offset

internal class RecordRowPressGesture(
    private val pressed: MutableState<Boolean>,
) {
    suspend fun PressGestureScope.onPress(offset: Offset) {
        pressed.value = true
        try { tryAwaitRelease() } finally { pressed.value = false }
    }
}
