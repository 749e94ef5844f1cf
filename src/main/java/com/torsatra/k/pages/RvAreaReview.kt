/*
 * Runs a case review of record r, first marking it started and busy. Partial text streams into
 * live, and the show, why and rule results are stored under id.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

// 复盘：流式写入 live，完成后保存结果并刷新；失败时写入 err。
internal suspend fun rvAreaReview(r: Map<String, String>, id: String, onChange: () -> Unit, started: MutableState<Boolean>, busy: MutableState<Boolean>, live: MutableState<String>, err: MutableState<String>) {
    started.value = true
    busy.value = true
    try {
        val out = reviewCase(r, { t ->
            live.value = t
        })
        RecStore.setRv(id, out.show, out.why, out.rule)
        // Clearing live after the save hides the streamed text; a failure leaves it in place.
        live.value = ""
        onChange()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        err.value = "复盘失败：" + (e.message ?: "")
    }
    busy.value = false
}
