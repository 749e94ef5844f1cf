/*
 * Keeps the follow-up thread for one reading as Compose state, so any UI reading these fields
 * recomposes when they change; reset returns every field to empty or false, and setLastA rewrites
 * the newest answer.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 「接着问」的连载记录：同一卦上的追问串，只放在内存里。
internal object Follow {

    // (追问, 模型的答)。
    val items = mutableStateListOf<Pair<String, String>>()

    var q by mutableStateOf("")
    var busy by mutableStateOf(false)

    var note by mutableStateOf("")

    var orbOnce by mutableStateOf(false)

    fun reset() {
        items.clear()
        q = ""
        busy = false
        note = ""
        orbOnce = false
    }

    // 把最后一条追问的答换成 a；没有追问时什么都不做。
    fun setLastA(a: String) {
        if (items.isEmpty()) return
        // Pair is immutable, so the whole element is replaced with the same question and the new
        // answer; assigning by index is also what tells the state list to notify observers.
        items[items.lastIndex] = items.last().first to a
    }
}
