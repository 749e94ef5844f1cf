/*
 * Sets the swiping state to false; the body never suspends.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

suspend fun clearSwipingOnDrag(swiping: MutableState<Boolean>) {
    swiping.value = false
}
