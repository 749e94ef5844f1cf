package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.foundation.gestures.PressGestureScope
import com.tencent.kuikly.compose.ui.geometry.Offset

private suspend fun PressGestureScope.tapNoIndicationPress(
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    // The finally clears the flag whether the press is released, cancelled, or the coroutine is
    // cancelled.
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
    }
}

private suspend fun PressGestureScope.tapPressablePress(cp: State<(Boolean) -> Unit>, offset: Offset) {
    // Reading cp.value at call time sends both calls to the newest callback.
    cp.value(true)
    try {
        tryAwaitRelease()
    } finally {
        cp.value(false)
    }
}
