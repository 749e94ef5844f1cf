/*
 * Sends a follow-up question about record r to the model and streams partial answers into
 * pendingA. On success it appends the question and answer to thread id, then calls onChange.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.torsatra.k.judge.SYS
import com.torsatra.k.judge.SYS_LITE
import kotlinx.coroutines.CancellationException

// 追问：流式写入 pendingA，完成后记入线程并刷新；失败时把错误写入 pendingA。
internal suspend fun followAskSend(r: Map<String, String>, qq: String, id: String, onChange: () -> Unit, pendingA: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val cfg = LlmStore.load()
        val sys = if (Platform.lite) SYS_LITE else SYS
        val user = followUpUser(r, qq)
        val out = askModelStream(cfg, sys, user) { t ->
            pendingA.value = t
        }
        appendThread(id, qq, out)
        pendingA.value = out
        onChange()
    } catch (e: Throwable) {
        // Cancellation is rethrown, so leaving the page mid-answer is not shown as a failure.
        if (e is CancellationException) throw e
        pendingA.value = "问失败：" + (e.message ?: "")
    }
    // busy is cleared after success or a caught failure; a rethrown cancellation skips this line.
    busy.value = false
}
