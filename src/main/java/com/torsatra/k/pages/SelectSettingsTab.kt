/*
 * Flags the change as swipe-driven, saves SET_PAGES[j].k to Session, and resets swDx 48 ms later.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun selectSettingsTab(j: Int, fromSwipe: MutableState<Boolean>, swDx: MutableState<Float>) {
    fromSwipe.value = true
    Session.settingsTab = SET_PAGES[j].k
    delay(48)
    swDx.value = 0f
}
