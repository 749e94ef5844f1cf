/*
 * Drives the splash timeline by polling the wall clock about every 16 ms and publishing the
 * elapsed milliseconds into t. Session flags are set once at 920, 990 and 1346 ms; after 1620 ms,
 * splashOn is cleared and the loop ends.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

internal suspend fun runSplashTimeline(t: MutableState<Float>) {
    val t0 = Clock.System.now().toEpochMilliseconds()
    while (true) {
        val el = (Clock.System.now().toEpochMilliseconds() - t0).toFloat()
        t.value = el
        if (el >= 920f && !Session.cardReveal) Session.cardReveal = true
        if (el >= 990f && !Session.chromeReveal) Session.chromeReveal = true
        if (el >= 1346f && !Session.cardShellOn) Session.cardShellOn = true
        if (el > 1620f) { Session.splashOn = false; break }
        delay(16)
    }
}
