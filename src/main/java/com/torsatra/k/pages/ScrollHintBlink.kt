/*
 * Sets the hint flag to true, waits one second, then sets it back to false.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun scrollHintBlink(
    lit: MutableState<Boolean>,
) {
    lit.value = true
    delay(1000)
    lit.value = false
}
