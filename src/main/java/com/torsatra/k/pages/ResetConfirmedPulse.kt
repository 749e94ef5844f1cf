/*
 * Waits 96 milliseconds, then sets the pulse flag back to false.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetConfirmedPulse(confirmedPulse: MutableState<Boolean>) {
        delay(96L)
        confirmedPulse.value = false
    }
