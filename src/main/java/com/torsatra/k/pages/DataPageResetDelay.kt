/*
 * If resetArm is set on entry, it is cleared after 4000 ms.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dataPageResetDelay(resetArm: MutableState<Boolean>) {
  if (resetArm.value) { delay(4000); resetArm.value = false }
}
