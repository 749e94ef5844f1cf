/*
 * Shows the reading page for the current cast and asks a chat model to interpret it. JieContent
 * reads the context and cast from Session, computes a rule-based quick reading and saves it, then
 * lays out a lazy column: the main panel, a follow-up item once Session.followReady is set, and an
 * evidence box. Panel heights come from the screen height and from parts measured in px. askNow
 * sends the cast as plain text through askModelStream, which polls a host stream, and writes
 * progress and errors into Session. It checks every write with askNowIsCurrent, so a reply that
 * arrives after a newer cast is dropped.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.buildBlocks
import com.torsatra.k.judge.quickRead
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.math.max
import kotlin.math.min
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context
import com.torsatra.k.judge.SYS
import com.torsatra.k.judge.SYS_LITE
import com.torsatra.k.judge.plainAll
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.CornerRadius
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.animation.expandVertically
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.shrinkVertically
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.torsatra.k.judge.stripB
import androidx.compose.runtime.snapshotFlow
import com.tencent.kuikly.compose.animation.core.FastOutSlowInEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.lazy.LazyListState
import com.tencent.kuikly.compose.ui.graphics.Brush
import kotlinx.coroutines.flow.collectLatest

/** Contrast colour for [accent]: hue turned by half a circle, lightness moved to the
 *  other side; near-grey colours are returned unchanged. */
fun jycOf(accent: Color): Color {
    val r = accent.red
    val g = accent.green
    val b = accent.blue
    // mx and mn are the largest and smallest channels; their midpoint is the HSL lightness and
    // their difference d is the chroma.
    val mx = max(r, max(g, b))
    val mn = min(r, min(g, b))
    var l = (mx + mn) / 2f
    val d = mx - mn
    // A chroma under 0.04 leaves the hue too unstable to rotate, so the colour is returned as it
    // is.
    if (d < 0.04f) return accent
    // HSL saturation divides chroma by a different denominator on each side of mid lightness, so s
    // stays within 0..1.
    val s = d / (if (l < 0.5f) mx + mn else 2f - mx - mn)
    // The hue is measured in sixths of a circle, 0 up to 6; adding 6 when g < b keeps the red
    // sector from going negative.
    val hue = if (mx == r) {
        (g - b) / d + (if (g < b) 6f else 0f)
    } else if (mx == g) {
        (b - r) / d + 2f
    } else {
        (r - g) / d + 4f
    }
    // Dividing by 6 maps the hue to 0..1; adding 0.5 and taking the remainder turns it by 180
    // degrees.
    val h = (hue / 6f + 0.5f) % 1f
    // Light accents (above 0.6) get dark 0.28 and dark ones (below 0.35) get light 0.72; mid
    // lightness is kept.
    if (l > 0.6f) {
        l = 0.28f
    } else if (l < 0.35f) {
        l = 0.72f
    }
    // q and p are the upper and lower channel bounds for the new lightness and saturation.
    val q = if (l < 0.5f) (s + 1f) * l else l + s - s * l
    val p = l * 2f - q

    // HSL → RGB channel
    fun ch(p: Float, q: Float, t0: Float): Float {
        // t is at most one third outside 0..1, because h lies in 0..1, so a single wrap in each
        // direction is enough.
        var t = t0
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        if (t < 1f / 6f) return p + (q - p) * 6f * t
        if (t < 1f / 2f) return q
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f
        return p
    }

    // Example: pure red gives l 0.5, s 1 and hue 0, so h is 0.5, q is 1 and p is 0; the channels
    // come out as 0, 1 and 1, which is cyan. Alpha is copied from the accent.
    return Color(ch(p, q, h + 1f / 3f), ch(p, q, h), ch(p, q, h - 1f / 3f), accent.alpha)
}

/** Accent colour of the current skin. */
val KY_JYC: Color get() = Skin.def.jyc

@Composable
private fun Conclusion(conclusion: String, large: Boolean) {
    // The large form uses 34 size on a 40.1 line; the small form uses 15.5 on 31. Both use the
    // skin accent colour.
    Text(
        conclusion,
        fontSize = if (large) 34f else 15.5f,
        color = KY_JYC,
        fontWeight = 500,
        lineHeight = if (large) 40.1f else 31f,
    )
}

@Composable
fun JieContent(persist: Boolean = true, onNewCast: () -> Unit = {}) {
    // Without both a context and a cast there is nothing to read, so only the hint with the
    // new-cast action is shown.
    val cx = Session.ctx
    val r = Session.cast
    if (cx == null || r == null) {
        NoGuaHint(onNewCast)
        return
    }
    val blocks = buildBlocks(cx)
    val scope = rememberCoroutineScope()

    val recId = Session.recId
    // Rule-based quick reading, recomputed when the reading changes.
    val quickJudge = remember(recId, cx) {
        // The clock is read once per change of recId or cx, so the quick reading does not change
        // while the page stays open.
        quickRead(cx, Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))
    }
    val aiJudge = Session.askAnswer
    LaunchedEffect(persist, recId, quickJudge) {
        // The effect may run after the session has moved to another record; comparing recId and
        // the context by identity stops a stale reading from being saved.
        if (!persist || Session.recId != recId || Session.ctx !== cx) return@LaunchedEffect
        // The quick reading is stored with false; askNow stores the model's answer with true.
        RecStore.updateDuanci(recId, quickJudge, false)
    }

    // ── This page's state (heights in px). ──
    val recapH = remember { mutableStateOf(0) }
    val btnsH = remember { mutableStateOf(0) }
    // Starts at 56 px and is handed to the evidence item, which can replace it with a measured
    // value.
    val infoBoxH = remember { mutableStateOf(56) }
    val bodyH = remember { mutableStateOf(0) }

    // Panel height: screen height minus the page's top area, the info box and a margin;
    // the body area is what is left of it after the measured parts.
    val scale = LocalDensity.current.density  // px per dp
    // Example: a 2400 px screen at density 3 gives 800 dp, minus 115, 71, 18.7 for the info box
    // and 20, which is about 575 dp. A value under 280 is raised to 280.
    val cardMaxH = max(280f, (if (Platform.screenH > 0) Platform.screenH else 2400) / scale - 115f - 71f
            - infoBoxH.value / scale - 20f)
    // Example: with a 575 dp panel, a 300 px recap and 150 px of buttons at density 3, the body
    // gets 575 − 150 − 14 = 411 dp. It never goes below 90.
    val bodyCapH = max(90f, cardMaxH - (recapH.value + btnsH.value) / scale - 14f)
    // This list state belongs to the body inside the main item, not to the outer LazyColumn.
    val scroll = rememberLazyListState()

    // The 115 dp top padding is the same 115 subtracted in cardMaxH.
    val modifier = Modifier.fillMaxSize().padding(start = 44.dp, top = 115.dp, end = 44.dp)
        .padding(bottom = 36.dp)
    LazyColumn(modifier) {
        item {
            // Each item builder returns a function of the item scope, which is called at once with
            // this.
            JieContentItem(cardMaxH, bodyCapH, recapH, cx, r, aiJudge, quickJudge, bodyH, persist, scroll,
                scale, btnsH, onNewCast, scope, blocks)(this)
        }
        // Shown once the follow-up is ready.
        if (Session.followReady) { item { JieFollowItem(cx, blocks, persist)(this) } }

        // Info box, left out of the lite build.
        if (!Platform.lite) { item { JieEvidenceItem(blocks, infoBoxH)(this) } }
    }
}

/** 光标闪烁：每 520 毫秒在墨色与透明之间切换。 */
@Composable
private fun BlinkCursor() {
    val on = remember { mutableStateOf(true) }
    // The loop has no exit of its own; it ends when the effect is cancelled as the cursor leaves
    // composition.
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
    // The sequence and record id are captured first; every later Session write is checked against
    // them.
    val recId = Session.recId
    val castSeq = Session.castSeq
    // Nothing is done without a record, for a request that is already stale, or while another ask
    // is running.
    if (recId.isBlank() || !askNowIsCurrent(castSeq, recId, ctx) || Session.askBusy) return
    Session.askErr = ""
    val cfg = LlmStore.load()
    // A non-empty message means the model settings are incomplete; the keyboard is closed and
    // settings are opened instead of sending.
    val missingMsg = LlmStore.missing(cfg)
    if (missingMsg.isNotEmpty()) {
        Session.askErr = missingMsg
        dismissIme()
        Session.settingsOpen = true
        return
    }
    // Busy is set before the old answer, follow-up flag and stats are cleared, so the UI shows an
    // empty streaming state.
    Session.askBusy = true
    Session.askAnswer = ""
    Session.followReady = false
    Session.askStat = ""
    val t0 = Clock.System.now().toEpochMilliseconds()
    try {
        // The prompt is a fixed instruction line followed by plainAll's text of the context and
        // blocks.
        val prompt = "请按格式解这一卦：\n\n" + plainAll(ctx, blocks)
        val sys = if (Platform.lite) SYS_LITE else SYS
        // Each snapshot replaces askAnswer only while the request is current, so a newer cast's
        // answer is not overwritten.
        val ans = askModelStream(cfg, sys, prompt) { t ->
            if (askNowIsCurrent(castSeq, recId, ctx)) Session.askAnswer = t
        }
        // If the cast changed during streaming, the result is discarded without touching Session.
        if (!askNowIsCurrent(castSeq, recId, ctx)) return
        // An empty final return falls back to the last streamed text.
        val finalText = ans.trim().ifEmpty { Session.askAnswer.trim() }
        if (finalText.isBlank()) {
            Session.askErr = "模型没有返回断辞。"; return
        }
        Session.askAnswer = finalText
        Session.askModelLabel = cfg.model
        // Whole tenths of a second are kept: 12,345 ms becomes 123.45, then 123, then 12.3
        // seconds.
        val secs = ((Clock.System.now().toEpochMilliseconds() - t0) / 100.0).toInt() / 10.0
        Session.askStat = "模型 ${cfg.model} · 用时 $secs 秒 · 连接方式：" + if (cfg.wire == "proxy") "本地中转" else "浏览器直连"
        // followReady is set only after the answer is saved.
        RecStore.updateDuanci(recId, finalText, true)
        Session.followReady = true
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (e is CancellationException) throw e
        // If nothing was streamed, a missing message falls back to a default text; if partial text
        // exists, the error can be empty and the partial answer stays.
        if (askNowIsCurrent(castSeq, recId, ctx)) Session.askErr = if (Session.askAnswer.isBlank()) (e.message ?: "解卦失败") else (e.message ?: "")
    } finally {
        // Busy is cleared only for the current request.
        if (askNowIsCurrent(castSeq, recId, ctx)) Session.askBusy = false
    }
}

/**
 * 流式问模型：宿主起流后逐次轮询快照，onText 每次拿到目前为止的全文；
 * 返回最终全文，出错（含 HTTP 错误）时抛出。
 */
internal suspend fun askModelStream(cfg: LlmCfg, sys: String, user: String, onText: (String) -> Unit): String {
    // Both host hooks must exist; otherwise the call fails before any request is made.
    val start = Platform.streamStart ?: throw IllegalStateException("没有可用的联网通道")
    val read = Platform.streamRead ?: throw IllegalStateException("没有可用的联网通道")
    // The host starts a streaming chat-completions request and returns an id, which read polls.
    val id = start(cfg.apiUrl("/chat/completions"), cfg.headers(), cfg.chatBody(sys, user, true))
    var shown = ""
    while (true) {
        val s = read(id)
        // onText gets the full text so far, and only when it has changed since the last poll.
        if (s.text != shown) { shown = s.text; onText(shown) }
        // Text received with an error is passed to onText before the error is thrown.
        if (s.err.isNotEmpty()) throw RuntimeException(s.err)
        if (s.done) return shown
        // Polls every 80 ms until the host reports done or an error.
        delay(80)
    }
}

/** 本次请求是否仍对应当前的卦、记录与上下文。 */
private fun askNowIsCurrent(castSeq: Int, recId: String, ctx: Context): Boolean =
    Session.castSeq == castSeq && Session.recId == recId && Session.ctx === ctx

/** 复制用的纯文本：所问、背景、卦、事类与断辞。 */
internal fun copyCleanText(ctx: Context, cast: Cast, body: String): String = buildList {
    add("【所问】${ctx.q}")
    // Background, category and body lines are added only when non-empty, so the block has no empty
    // fields.
    if (ctx.bg.isNotEmpty()) add("【背景】${ctx.bg}")
    add("【卦】${ctx.g1} · ${ctx.g2} · ${ctx.g3}　${cast.ziName}时　（${ctx.src}）")
    if (ctx.cat.name.isNotEmpty()) add("【事类】${ctx.cat.name}")
    if (body.isNotBlank()) add("【断辞】\n${plainDuanci(body)}")
    // A fixed closing line always ends the text; lines are joined with single newlines.
    add("遂问")
}.joinToString("\n")

// Copy glyph drawn on a 24-unit grid: a rounded front sheet plus the outline of the sheet behind it.
@Composable
internal fun CopyIcon(onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(28.dp).tapNoIndication { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(13.dp)) {
            // One unit is a 24th of the canvas: a 13 dp canvas at density 3 is 39 px, so s is
            // 1.625 px.
            val s = size.width / 24f
            val sw = 1.7f * s
            // The front sheet is an 11-unit rounded square at (9, 9).
            drawRoundRect(KY_DIM2, topLeft = Offset(9f * s, 9f * s), size = Size(11f * s, 11f * s), cornerRadius = CornerRadius(2f * s), style = Stroke(width = sw))
            // The back sheet is drawn as a left edge, a quarter-arc top-left corner from 180
            // degrees and a top edge, leaving its other sides hidden behind the front sheet.
            drawLine(KY_DIM2, start = Offset(5f * s, 15f * s), end = Offset(5f * s, 7f * s), strokeWidth = sw)
            drawArc(KY_DIM2, startAngle = 180f, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(5f * s, 5f * s), size = Size(4f * s, 4f * s), style = Stroke(width = sw))
            drawLine(KY_DIM2, start = Offset(7f * s, 5f * s), end = Offset(15f * s, 5f * s), strokeWidth = sw)
        }
    }
}

@Composable
private fun RecapCard(cast: Cast) {
    // Nothing to show until the session has a context.
    val ctx = Session.ctx ?: return
    // The recap sits in a clipped glass card with the skin's card radius.
    val shape = RoundedCornerShape(Skin.rCard)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .glassMaterial(shape),
    ) {
        Recap(ctx, cast)
    }
}

// —— 问卦头 + 干支占信息 ——

@Composable
internal fun Recap(context: Context, cast: Cast, onCopy: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("所问", fontSize = 11f, color = KY_DIM2, lineHeight = 19f, letterSpacing = 1.54f)
                Spacer(Modifier.width(10.dp))
                Text(
                    context.q,
                    Modifier.weight(1f),
                    fontSize = 13.5f,
                    lineHeight = 23.6f,
                    fontWeight = 500
                )
                // The copy icon appears only when a handler is given.
                onCopy?.let { CopyIcon(it) }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("卦", fontSize = 10.5f, color = KY_DIM2, lineHeight = 19.4f, letterSpacing = 1.47f)
                Spacer(Modifier.width(6.dp))
                // Reads the first three entries of cast.g, so the cast must hold at least three.
                Text(
                    "${cast.g[0]} · ${cast.g[1]} · ${cast.g[2]}",
                    lineHeight = 27.8f,
                    fontSize = 15f,
                    letterSpacing = 0.9f,
                    serif = true
                )
                Spacer(Modifier.width(20.dp))
                Text("时", fontSize = 10.5f, color = KY_DIM2, lineHeight = 19.4f, letterSpacing = 1.47f)
                Spacer(Modifier.width(6.dp))
                Text("${cast.ziName}时", lineHeight = 27.8f, fontSize = 15f, letterSpacing = 0.9f, serif = true)
            }
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        }
    }
}

@Composable
internal fun SideButtons(onNewClick: () -> Unit, onAskClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons take equal weight and split the row beside a 10 dp gap.
        GhostSmall("新开一卦", onNewClick, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        // The ask button stays tappable while busy; askNow itself returns early when
        // Session.askBusy is set.
        PrimarySmall(if (Session.askBusy) "解卦中…" else "让模型解卦", onAskClick, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun PrimarySmall(s: String, onClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    // The primary button uses the primary glass material and label colour.
    Box(
        modifier = modifier.height(43.dp)
            .clip(RoundedCornerShape(12.dp))
            .glassMaterial(shape = RoundedCornerShape(12.dp), control = true, primary = true)
            .tapNoIndication { onClick() },
        contentAlignment = Alignment.Center
    ) { Text(s, fontSize = 14f, color = KY_PRIMARY_LABEL, fontWeight = 500,
        lineHeight = 18f) }
}

@Composable
private fun GhostSmall(s: String, onClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    // The ghost button uses the plain control glass material.
    Box(
        modifier = modifier.height(43.dp)
            .tapNoIndication { onClick() }
            .clip(RoundedCornerShape(12.dp))
            .glassMaterial(shape = RoundedCornerShape(12.dp), control = true),
        contentAlignment = Alignment.Center
    ) { Text(s, fontSize = 14f, color = KY_INK, lineHeight = 18f) }
}

@Composable
fun EvidenceCard(blocks: List<Block>, onHeightChanged: (Int) -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The open flag is read once per composition; a tap writes its inverse back to Session.
    val evidenceOpen = Session.evidenceOpen
    val modifier = Modifier.fillMaxWidth().clip(shape).glassMaterial(shape)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .onGloballyPositioned { onHeightChanged(it.size.height) }
                .tapNoIndication { Session.evidenceOpen = !evidenceOpen }
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The arrow turns 90 degrees when the box is open.
            Text("▶", Modifier.graphicsLayer { rotationZ = if (evidenceOpen) 90.0F else 0.0F }, 11.0F, KY_DIM2, 400, false, 0.0F, 20.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.width(14.dp))
            Text("断卦依据", Modifier, 14.0F, KY_INK, 500, false, 0.0F, 26.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.width(13.dp))
            // Blocks named "I" are excluded from the count, and also from the list below.
            val count = blocks.count { it.n != "I" }
            Text("$count 组", Modifier, 11.5F, KY_DIM2, 400, false, 0.0F, 24.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.weight(1.0F))
            val status = if (evidenceOpen) "收起" else "点开看"
            Text(status, Modifier, 11.5F, KY_DIM2, 400, false, 0.0F, 24.0F, Int.MAX_VALUE, null)
        }
        // Clipping keeps the expanding content from drawing outside the card during animation.
        Box(modifier = Modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            AnimatedVisibility(
                visible = evidenceOpen,
                enter = expandVertically(animationSpec = tween(durationMillis = 280, easing = KY_EASE_OUT)) +
                    fadeIn(animationSpec = tween(durationMillis = 200)),
                exit = shrinkVertically(animationSpec = tween(durationMillis = 220, easing = KY_EASE_IN)) +
                    fadeOut(animationSpec = tween(durationMillis = 160))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    blocks.filter { it.n != "I" }.forEach { block -> EvGroup(block) }
                }
            }
        }
    }
}

@Composable
internal fun EvGroup(block: Block) {
    // A disabled block is never shown expanded, even if its name is in the open set.
    val expanded = (block.n in EvOpen.set) && !block.disabled
    Column(Modifier.fillMaxWidth()) {
        // The handler is keyed on expanded, so each tap sees the current state and toggles the
        // right way.
        val onClick = remember(block, expanded) {
            {
                if (!block.disabled) {
                    // Groups are tracked by name, so blocks that share a name open and close
                    // together.
                    EvOpen.set = if (expanded) {
                        EvOpen.set - block.n
                    } else {
                        EvOpen.set + block.n
                    }
                }
            }
        }
        // Header row; tapping toggles the group unless it is disabled.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .tapNoIndication(onClick).padding(start = 10.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name glyph (fixed width).
            Text(block.n, Modifier.width(18.dp), fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(block.t, fontSize = 12.5f, color = if (block.disabled) KY_DIM2 else KY_INK,
                    fontWeight = 500, lineHeight = 19f)
                if (block.d.isNotEmpty()) {
                    Text(block.d, fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                }
            }
            if (block.disabled) {
                // Reserved seat — no body, no toggle.
                Text("未开放", fontSize = 10f, color = KY_DIM2, lineHeight = 16f)
            } else {
                // Shows how many items the group holds next to the open or closed arrow.
                Text(block.items.size.toString() + " 条", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                Spacer(Modifier.width(6.dp))
                Text(if (expanded) "▾" else "▸", fontSize = 11f, color = KY_DIM2, lineHeight = 16f)
            }
        }

        // Expanding list of labelled items, indented under the header.
        // Animated expand/collapse (slide + fade).
        Box(Modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // Expands in 220 ms and collapses in 180 ms, each with a shorter fade.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(animationSpec = tween(220, easing = KY_EASE_OUT)) +
                    fadeIn(animationSpec = tween(160)),
                exit = shrinkVertically(animationSpec = tween(180, easing = KY_EASE_IN)) +
                    fadeOut(animationSpec = tween(120))
            ) {
                Column(Modifier.fillMaxWidth().padding(start = 28.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (item in block.items) {
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Labels at one fixed width.
                            Text(item.lb, Modifier.width(58.dp), fontSize = 10.5f, color = KY_DIM2, lineHeight = 18f)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // Item text is passed through stripB before it is shown.
                                Text(stripB(item.tx), fontSize = 11f, color = KY_DIM, lineHeight = 18f)
                            }
                        }
                    }
                }
            }
        }

        // A thin divider under each group, inset 10 dp.
        Box(Modifier.fillMaxWidth().padding(start = 10.dp).height(1.dp)
            .background(veil(0.16f)))
    }
}

/** 只滚动更多内容 + 滑动时显示的细滚动条（按滚动**进度**而非首个可见 index 计算 thumb 位置）。 */
@Composable
internal fun ScrollHint(
    listState: LazyListState,
    bodyPx: Int,
    density: Float,
    modifier: Modifier = Modifier
) {
    // No bar is drawn without a known body height and density.
    if (bodyPx <= 0 || density <= 0f) return

    val info = listState.layoutInfo
    val visibleItems = info.visibleItemsInfo
    if (info.totalItemsCount <= 0 || visibleItems.isEmpty()) return

    // A zero-height viewport falls back to bodyPx as its pixel size.
    val viewportPx = (info.viewportEndOffset - info.viewportStartOffset).toFloat().takeIf { it > 0f } ?: bodyPx.toFloat()
    // 只在列表项总数变化时刷新平均项高的采样。
    val (averageItemSize, estimatedTotalPx) = remember(info.totalItemsCount) {
        // Samples the item heights visible at this moment; a change in scroll position alone does
        // not resample.
        val samples = listState.layoutInfo.visibleItemsInfo
        // With no samples, 1 px is used so the estimate stays positive.
        val average = if (samples.isEmpty()) {
            1f
        } else {
            samples.sumOf { it.size }.toFloat() / samples.size.toFloat()
        }
        // Example: visible items of 100, 120 and 140 px average 120; with 10 items the list is
        // estimated at 1200 px.
        floatArrayOf(average, average * info.totalItemsCount.toFloat())
    }
    // With a 500 px viewport, that example can scroll 700 px; 4 px or less counts as nothing to
    // scroll.
    val maxScrollPx = estimatedTotalPx - viewportPx

    // 平均项高无效或几乎没有可滚动距离时不显示。
    if (averageItemSize <= 0f || maxScrollPx <= 4f) return

    // Example: item index 2 with a 60 px offset gives (240 + 60) / 700, about 0.43.
    val progress = (
        listState.firstVisibleItemIndex.toFloat() * averageItemSize +
            listState.firstVisibleItemScrollOffset.toFloat()
        ) / maxScrollPx
    val clampedProgress = progress.coerceIn(0f, 1f)

    var visible by remember { mutableStateOf(false) }
    // 滚动位置变化时点亮滚动条。
    LaunchedEffect(listState) {
        // Index and offset are packed into one number, so a change in either one emits;
        // snapshotFlow also emits once at start, which lights the bar immediately.
        snapshotFlow { listState.firstVisibleItemIndex * 100_000 + listState.firstVisibleItemScrollOffset }
            .collectLatest { visible = true }
    }
    // Alpha fades over 260 ms; position changes are smoothed over 220 ms.
    val showAlpha by animateFloatAsState(
        if (visible) 1f else 0f,
        tween(durationMillis = 260, easing = FastOutSlowInEasing)
    )
    // 对滚动进度做平滑插值。
    val animatedProgress by animateFloatAsState(
        clampedProgress,
        tween(durationMillis = 220, easing = FastOutSlowInEasing)
    )
    // Nothing is laid out while the bar is practically invisible.
    if (showAlpha <= 0.01f) return

    // The track is the body height in dp less 4 dp at each end, but never under 24 dp.
    val trackHeightDp = (bodyPx.toFloat() / density - 8f).coerceAtLeast(24f)
    val ratio = viewportPx / estimatedTotalPx
    // The thumb's share of the track is the viewport's share of the list. Its minimum of 26 dp is
    // capped at the track height, so the range stays valid when the track is only 24 dp.
    val thumbHeight = (trackHeightDp * ratio)
        .coerceIn(26f.coerceAtMost(trackHeightDp), trackHeightDp)
    // Example: a 1500 px body at density 3 gives a 492 dp track and a 205 dp thumb, so progress
    // 0.43 moves it down about 123 dp.
    val displayOffset = ((trackHeightDp - thumbHeight) * animatedProgress)

    // The 4 dp added to the offset matches the 8 dp taken off the track, centring the travel.
    Box(
        modifier
            // 贴近右边缘。
            .padding(end = 2.dp)
            .offset(y = displayOffset.dp + 4.dp)
            .width(3.dp)
            .height(thumbHeight.dp)
            .graphicsLayer(alpha = showAlpha)
            .clip(RoundedCornerShape(2.dp))
            .background(
                Brush.verticalGradient(
                    listOf(KY_INK.copy(alpha = 0.3f), KY_INK.copy(alpha = 0.19f))
                )
            )
    )
}

// ============================================================================
// 公共原语 / 字形
// ============================================================================

/** HSL 转 RGB 时计算单个通道。 */
private fun hueToChannel(p: Float, q: Float, t: Float): Float {
    var tt = t
    // t is moved back into 0..1 with at most one step either way.
    if (tt < 0f) tt += 1f
    if (tt > 1f) tt -= 1f
    // Piecewise channel: rising from p to q up to one sixth, flat at q up to one half, falling
    // back to p by two thirds, then p.
    return when {
        tt < 1f / 6f -> p + (q - p) * 6f * tt
        tt < 1f / 2f -> q
        tt < 2f / 3f -> p + (q - p) * (2f / 3f - tt) * 6f
        else -> p
    }
}
