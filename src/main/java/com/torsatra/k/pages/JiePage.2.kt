package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context
import com.torsatra.k.judge.SYS
import com.torsatra.k.judge.SYS_LITE
import com.torsatra.k.judge.plainAll

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/** 光标闪烁：每 520 毫秒在墨色与透明之间切换。 */
@Composable
private fun BlinkCursor() {
    val on = remember { mutableStateOf(true) }
    // The Unit key starts the loop once; it stops when the cursor leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(520)
            on.value = !on.value
        }
    }
    Box(
        Modifier.padding(start = 18.dp, top = 3.dp).width(2.5f.dp).height(16.dp)
            .background(if (on.value) KY_INK else Color(0f, 0f, 0f, 0f)),
    )
}

/** 把卦的纯文本发给所选模型，流式拿到断辞。 */
suspend fun askNow(ctx: Context, blocks: List<Block>) {
    val recId = Session.recId
    val castSeq = Session.castSeq
    // castSeq and recId are captured before any suspension; every later write re-checks them, so a
    // stream from an older cast never writes into a newer one.
    if (recId.isBlank() || !askNowIsCurrent(castSeq, recId, ctx) || Session.askBusy) return
    Session.askErr = ""
    val cfg = LlmStore.load()
    val missingMsg = LlmStore.missing(cfg)
    if (missingMsg.isNotEmpty()) {
        Session.askErr = missingMsg
        dismissIme()
        Session.settingsOpen = true
        return
    }
    Session.askBusy = true
    Session.askAnswer = ""
    Session.followReady = false
    Session.askStat = ""
    val t0 = Clock.System.now().toEpochMilliseconds()
    try {
        val prompt = "请按格式解这一卦：\n\n" + plainAll(ctx, blocks)
        val sys = if (Platform.lite) SYS_LITE else SYS
        val ans = askModelStream(cfg, sys, prompt) { t ->
            if (askNowIsCurrent(castSeq, recId, ctx)) Session.askAnswer = t
        }
        if (!askNowIsCurrent(castSeq, recId, ctx)) return
        // An empty return value falls back to the last streamed text.
        val finalText = ans.trim().ifEmpty { Session.askAnswer.trim() }
        if (finalText.isBlank()) {
            Session.askErr = "模型没有返回断辞。"; return
        }
        Session.askAnswer = finalText
        Session.askModelLabel = cfg.model
        // Elapsed time is truncated to tenths, for example 12345 ms becomes 123, then 12.3 s.
        val secs = ((Clock.System.now().toEpochMilliseconds() - t0) / 100.0).toInt() / 10.0
        Session.askStat = "模型 ${cfg.model} · 用时 $secs 秒 · 连接方式：" + if (cfg.wire == "proxy") "本地中转" else "浏览器直连"
        RecStore.updateDuanci(recId, finalText, true)
        Session.followReady = true
    } catch (e: Throwable) {
        // Cancellation is rethrown so it propagates instead of showing as an error.
        if (e is CancellationException) throw e
        // If part of an answer already streamed, a null message leaves the error empty rather than
        // replacing the text.
        if (askNowIsCurrent(castSeq, recId, ctx)) Session.askErr = if (Session.askAnswer.isBlank()) (e.message ?: "解卦失败") else (e.message ?: "")
    } finally {
        if (askNowIsCurrent(castSeq, recId, ctx)) Session.askBusy = false
    }
}

/**
 * 流式问模型：宿主起流后逐次轮询快照，onText 每次拿到目前为止的全文；
 * 返回最终全文，出错（含 HTTP 错误）时抛出。
 */
internal suspend fun askModelStream(cfg: LlmCfg, sys: String, user: String, onText: (String) -> Unit): String {
    val start = Platform.streamStart ?: throw IllegalStateException("没有可用的联网通道")
    val read = Platform.streamRead ?: throw IllegalStateException("没有可用的联网通道")
    val id = start(cfg.apiUrl("/chat/completions"), cfg.headers(), cfg.chatBody(sys, user, true))
    var shown = ""
    while (true) {
        val s = read(id)
        if (s.text != shown) { shown = s.text; onText(shown) }
        if (s.err.isNotEmpty()) throw RuntimeException(s.err)
        if (s.done) return shown
        delay(80)
    }
}

/** 本次请求是否仍对应当前的卦、记录与上下文。 */
private fun askNowIsCurrent(castSeq: Int, recId: String, ctx: Context): Boolean =
    Session.castSeq == castSeq && Session.recId == recId && Session.ctx === ctx

/** 复制用的纯文本：所问、背景、卦、事类与断辞。 */
internal fun copyCleanText(ctx: Context, cast: Cast, body: String): String = buildList {
    add("【所问】${ctx.q}")
    if (ctx.bg.isNotEmpty()) add("【背景】${ctx.bg}")
    add("【卦】${ctx.g1} · ${ctx.g2} · ${ctx.g3}　${cast.ziName}时　（${ctx.src}）")
    if (ctx.cat.name.isNotEmpty()) add("【事类】${ctx.cat.name}")
    if (body.isNotBlank()) add("【断辞】\n${plainDuanci(body)}")
    add("遂问")
}.joinToString("\n")
