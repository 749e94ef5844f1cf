/*
 * Clears the swiping flag on release; nothing here actually suspends.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

suspend fun clearSwipingOnRelease(swiping: MutableState<Boolean>) {
    swiping.value = false
}
