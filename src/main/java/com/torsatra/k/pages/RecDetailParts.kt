/*
 * Renders the review and follow-up question parts of a record detail view, each reading the record
 * as a string map with keys such as "id", "rv", "rvRule" and "rvWhy". RvArea shows a saved review
 * with buttons to store its rule or clear it. When LlmStore reports missing setup it explains what
 * is needed instead, and otherwise it runs reviewCase once, streaming partial text into local
 * state and saving the result through RecStore.setRv before calling onChange. FollowAsk keeps the
 * draft and the pending question and answer locally, sends through followAsk, and hides the
 * pending pair once threadOf(r) holds the same question. ThreeDots is the waiting animation used
 * by both the send button and the pending answer.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.shape.CircleShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.foundation.text.KeyboardActions
import com.tencent.kuikly.compose.foundation.text.KeyboardOptions
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.input.ImeAction
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 复盘块：已有复盘就让用户选「写入准则」或「算了，不记」；还没有就自动跑一次复盘。 */
@Composable
internal fun RvArea(
    r: Map<String, String>,
    onChange: () -> Unit,
    onDone: () -> Unit = {},
) {
    // Absent keys become empty strings, so a record without "rv" is treated as having no review
    // yet and takes the branches below.
    val id = r["id"].orEmpty()
    val rv = r["rv"].orEmpty()
    var live by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // 这条是否已经跑过复盘——按 id 记住，自动复盘只跑一次
    var started by remember(id) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // LlmStore is reloaded on every recomposition; any non-empty missing value blocks both the
    // manual and automatic review and is interpolated into the hint text.
    val llm = LlmStore.load()
    val missing = LlmStore.missing(llm)

    // 已有复盘：展示原文，由用户决定是否写进准则
    if (rv.isNotEmpty()) {
        SelectableCardText(listOf(id, rv, Session.recordsOpen)) {
            Text(
                rv,
                fontSize = 12.5f,
                color = KY_INK,
                lineHeight = 22f,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Only the write path calls onDone; both buttons call onChange after changing the record.
        // The dismiss button clears review, reason and rule together by passing three empty
        // strings.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 主按钮：把复盘给出的准则写进记录
            SetBtn("写入准则", primary = true, onClick = {
                RecStore.addRule(r, r["rvRule"].orEmpty(), r["rvWhy"].orEmpty())
                onChange(); onDone()
            })
            Spacer(Modifier.width(8.dp))
            // 「算了」：清掉这条复盘，不写准则
            SetBtn("算了，不记", onClick = {
                RecStore.setRv(id, "", "", ""); onChange()
            })
        }
        Spacer(Modifier.height(6.dp))
        Text("写入后，以后每次解卦都会一并交给模型",
            fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
        // Returning early also keeps the LaunchedEffect below out of the composition, so no
        // automatic review is scheduled while a saved review is shown.
        return
    }

    // 没接模型——说清楚原因，不跑复盘
    if (missing.isNotEmpty()) {
        Text(
            "要复盘得先接一个模型——$missing\n" +
                "复盘会把这一卦和实际结果一起交给模型，让它指出错在哪一步。\n" +
                "（不接模型的话，这一条就只留在记录里，不生成复盘。）",
            fontSize = 10.5f, color = KY_DIM2, lineHeight = 19f,
        )
        // The automatic-review condition also checks missing, but returning here keeps the effect
        // from being registered at all.
        return
    }

    // live holds the latest text passed to reviewCase's callback and is cleared once the result is
    // saved, so it only shows during a run.
    if (live.isNotEmpty()) {
        // 复盘过程中模型的实时输出
        SelectableCardText(listOf(id, live, Session.recordsOpen)) {
            Text(
                live,
                fontSize = 10.5f,
                color = KY_DIM2,
                lineHeight = 17f,
            )
        }
        Spacer(Modifier.height(6.dp))
    }
    if (busy) Text("复盘进行中…", fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
    if (err.isNotEmpty()) {
        Text(err, fontSize = 10.5f, color = Color(0.7f, 0.26f, 0.22f), lineHeight = 18f)
        Spacer(Modifier.height(6.dp))
        // The retry runs in the remembered scope rather than the effect, and it clears live first
        // so text from the failed attempt is not shown again.
        SetBtn("重新复盘", onClick = {
            err = ""; started = false
            scope.launch {
                started = true; busy = true
                // Cancellation is rethrown rather than reported, so leaving the screen produces no
                // error text; any other failure becomes err, and busy is cleared in finally either
                // way.
                try {
                    live = ""
                    val rvOut = reviewCase(r) { live = it }
                    RecStore.setRv(id, rvOut.show, rvOut.why, rvOut.rule)
                    live = ""; onChange()
                } catch (e: Throwable) { if (e is CancellationException) throw e; err = "复盘失败：${e.message ?: ""}" }
                finally { busy = false }
            }
        })
    }
    // 自动复盘：每条记录只跑一次
    LaunchedEffect(id, rv) {
        // The effect reruns when id or rv changes, but started is remembered per id, so a record
        // gets one automatic attempt here; after a failure only the retry button starts another.
        if (rv.isEmpty() && !started && missing.isEmpty()) {
            started = true
            busy = true
            try {
                val rvOut = reviewCase(r) { live = it }
                RecStore.setRv(id, rvOut.show, rvOut.why, rvOut.rule)
                live = ""; onChange()
            } catch (e: Throwable) { if (e is CancellationException) throw e; err = "复盘失败：${e.message ?: ""}" }
            finally { busy = false }
        }
    }

}

/** 追问区：对这条记录再问一句，回答显示在下面。 */
@Composable
internal fun FollowAsk(r: Map<String, String>, onChange: () -> Unit) {
    val id = r["id"].orEmpty()
    var draft by remember { mutableStateOf("") }
    var pendingQ by remember { mutableStateOf("") }
    var pendingA by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 刚发出的问题还没出现在记录的问答里时，才单独显示
    val thread = threadOf(r)
    // Example: after sending "why?", pendingQ is "why?"; once the record passed in has a thread
    // entry whose first element is "why?", the local copy hides so the question is not shown
    // twice.
    val hasPending = pendingQ.isNotEmpty() && thread.none { it.first == pendingQ }

    // Shared by the keyboard Send action and the button. Blank drafts and presses while busy are
    // ignored, so at most one request is in flight. The trimmed question becomes pending and the
    // field is cleared before the request starts.
    val ask = {
        val q = draft.trim()
        if (q.isNotEmpty() && !busy) {
            busy = true; pendingQ = q; pendingA = ""; draft = ""
            scope.launch {
                // There is no catch here; busy is reset in finally whether followAsk returns or
                // throws.
                try {
                    val a = followAsk(r, q, id)
                    pendingA = a
                    onChange()
                } finally { busy = false }
            }
        }
    }

    // 单行输入框，回车即发送
    Box(
        Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(8.dp))
            .border(1.dp, KY_LINE, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // 输入为空时显示占位提示
        if (draft.isEmpty()) {
            // Drawn before the text field in the same Box, so the field sits over it until the
            // first character removes it.
            Text("接着问一句…", fontSize = 12f, color = KY_DIM2, lineHeight = 18f,
                maxLines = 1)
        }
        // The 18dp height matches the 18sp line height, leaving room for one line inside the
        // padded 44dp box.
        BasicTextField(
            value = draft, onValueChange = { draft = it },
            modifier = Modifier.fillMaxWidth().height(18.dp),
            textStyle = TextStyle(KY_INK, 12.sp, lineHeight = 18.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { ask() }),
            cursorBrush = SolidColor(KY_INK),
        )
    }
    Spacer(Modifier.height(8.dp))
    // 发送按钮
    Box(
        Modifier.width(76.dp).height(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(KY_ACCENT).tapNoIndication { ask() },
        contentAlignment = Alignment.Center,
    ) {
        // 等待回答时显示跳动的点
        if (busy) ThreeDots(KY_ON_ACCENT)
        else Text("发送", fontSize = 13f, color = KY_ON_ACCENT, fontWeight = 600)
    }
    if (hasPending) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("问 · ", fontSize = 12.5f, color = KY_DIM2, lineHeight = 21f)
            SelectableCardText(listOf(id, pendingQ, Session.recordsOpen)) {
                Text(pendingQ, fontSize = 12.5f, fontWeight = 500,
                    lineHeight = 21f)
            }
        }
        Spacer(Modifier.height(3.dp))
        // 回答还没到时显示等待动画
        if (pendingA.isEmpty()) {
            ThreeDots(KY_DIM2)
        } else {
            SelectableCardText(listOf(id, pendingA, Session.recordsOpen)) {
                Text(pendingA, fontSize = 12f, color = KY_DIM,
                    lineHeight = 20f)
            }
        }
        Spacer(Modifier.height(9.dp))
    }

}

/** 追问一句：由 followAskSend 问模型并把问答记进这条记录，返回回答（失败时是「问失败：…」）。 */
internal suspend fun followAsk(r: Map<String, String>, q: String, id: String): String {
    // Turns followAskSend, which writes into a state holder, into a plain return value. A fresh
    // state collects the answer, the callback is a no-op and a state holding true is passed. The
    // answer is read only after followAskSend returns.
    val answer = mutableStateOf("")
    followAskSend(r, q, id, {}, answer, mutableStateOf(true))
    return answer.value
}

/** 三个点依次放大、变亮——等待回答时的动画。 */
@Composable
private fun ThreeDots(color: Color) {
    // 每 16ms 推进一次相位，960 为一个周期
    var phaseMs by remember { mutableStateOf(0f) }
    // The loop ends only when the dots leave composition and the effect is cancelled. The modulo
    // keeps the phase within 0 to 960.
    LaunchedEffect(Unit) {
        while (true) {
            delay(16L)
            phaseMs = (phaseMs + 16f) % 960f
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until 3) {
            // Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up by
            // 960. For example, phaseMs = 100 and i = 2 give -200, which becomes 760.
            val f = ((phaseMs - i * 150f) % 960f).let { if (it < 0f) it + 960f else it }
            // 前 480ms 升、后 480ms 降——三个点错开 150ms 就是一列脉冲浪
            val p = if (f < 480f) f / 480f else (960f - f) / 480f
            Box(Modifier.padding(horizontal = 3.dp)
                .size(5.dp)
                .graphicsLayer {
                    // Scale runs from 0.7 at p = 0 to 1.15 at p = 1, and alpha from 0.45 to 1.0.
                    // For example, f = 240 or f = 720 gives p = 0.5, hence scale 0.925 and alpha
                    // 0.725.
                    val s = 0.7f + 0.45f * p
                    scaleX = s; scaleY = s; alpha = 0.45f + 0.55f * p
                }
                .background(color, CircleShape))
        }
    }
}
