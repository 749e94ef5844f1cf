/*
 * Clears the swiping flag when a tab is chosen; no suspension.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

suspend fun clearSwipingOnTab(swiping: MutableState<Boolean>) {
    swiping.value = false
}
