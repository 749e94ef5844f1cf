package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Right-edge 回收站 drawer + its deleted-records trash sub-page. Session.recordsOpen
 *  tracks whether the drawer is open. */
object RecDrawer {
    /** The running open/close animation; cancelled when a new one starts. */
    private var job: Job? = null
    /** Trash sub-page state. trashOpen swaps the drawer's list for the deleted records;
     *  this page owns both the trashMenuId and trashConfirmId states — leaving it resets them.
     *  handleTrashBack collapses one level at a time. */
    var trashOpen by mutableStateOf(false)
        private set
    var trashMenuId by mutableStateOf("")          // id of the row whose menu is expanded
    var trashConfirmId by mutableStateOf("")      // id of the row whose confirm is expanded
    fun openTrash() { trashOpen = true; trashMenuId = ""; trashConfirmId = "" }
    fun leaveTrash() { trashOpen = false; trashMenuId = ""; trashConfirmId = "" }
    /** Returns true when the 回收站 sub-page consumed the back — collapse one level:
     *  confirm → its menu → the page itself. */
    fun handleTrashBack(): Boolean {
        if (!trashOpen) return false
        when {
            trashConfirmId.isNotEmpty() -> trashConfirmId = ""
            trashMenuId.isNotEmpty() -> trashMenuId = ""
            else -> leaveTrash()
        }
        return true
    }

    fun anim(scope: CoroutineScope, target: Float) {
        job?.cancel()
        // haptic tick when opening from (nearly) closed
        if (target > 0.5f && Session.recProg < 0.05f) Platform.haptic?.invoke(2)
        // Set before animating so the drawer is shown during the opening; it is cleared only once
        // a close finishes.
        if (target > 0.5f) Session.recordsOpen = true
        job = scope.launch {
            val from = Session.recProg
            // Already at the target, so set the end state directly without animating.
            if (abs(target - from) < 0.002f) {
                Session.recProg = target; Session.recordsOpen = target > 0.5f
                if (target <= 0.5f) leaveTrash()
                return@launch
            }
            val d = if (target > from) 300 else 240
            var t = 0
            // With d = 300 the frames fall at t = 0, 16, …, 288 (f reaches 0.96), so the line
            // after the loop snaps to the exact target.
            while (t <= d) {
                // Returns without snapping to target or touching recordsOpen, so the drag keeps
                // control of recProg.
                if (Session.recDragging) return@launch         // a touch took over
                val f = (t.toFloat() / d).coerceIn(0f, 1f)
                // ease-out cubic when opening, ease-in cubic when closing
                val e = if (target > from) 1f - (1f - f) * (1f - f) * (1f - f) else f * f * f
                Session.recProg = from + (target - from) * e
                delay(16); t += 16
            }
            Session.recProg = target; Session.recordsOpen = target > 0.5f
            // Closing always exits the trash sub-page, so reopening shows the main list.
            if (target <= 0.5f) leaveTrash()
        }
    }
    fun open(scope: CoroutineScope) = anim(scope, 1f)
    fun close(scope: CoroutineScope) = anim(scope, 0f)
}
