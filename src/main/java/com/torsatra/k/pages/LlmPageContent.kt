/*
 * Renders the model-service settings form and runs its three actions: pulling a model list,
 * testing a connection and saving. Form values are read from and written to an LlmDraft. The
 * caller's MutableState holders carry the status message, its success colour, the busy flags, the
 * advanced-section toggle, a counter for saved custom entries and a snapshot of the stored config.
 * Buttons call doPull, doTest and doSave, which each build a config from the draft with cfg(). The
 * first two launch on the given scope, run their network call on ioDispatcher and clear their busy
 * flag in finally.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LlmPageContent(
    private val draft: LlmDraft,
    private val msg: MutableState<String>,
    private val scope: CoroutineScope,
    private val pulling: MutableState<Boolean>,
    private val good: MutableState<Boolean>,
    private val testing: MutableState<Boolean>,
    private val customVer: MutableState<Int>,
    private val cfgSnap: MutableState<LlmCfg>,
    private val advOpen: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SetHint("预设会填写接口地址和模型名；再补服务商的 API Key。")
        Spacer(Modifier.height(20.dp))
        SetSecTitle("2　接口与凭据")
        SetLabel("接口地址（Base URL）")
        SetField(draft.base, { v ->
            draft.base = v
            // Every edit handler clears the status message, so a test or save result does not stay
            // on screen after the values it described have changed.
            msg.value = ""
        })
        SetHint("自定义服务商可在这里填写地址。")
        Spacer(Modifier.height(10.dp))
        SetLabel("API Key　必填")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                if (draft.eye) {
                    SetField(draft.key, { v -> draft.key = v; msg.value = "" })
                } else {
                    // A hidden key shows one bullet per character, capped at 30, so a 51-character
                    // key shows 30 bullets. An empty key shows a dim sk-... placeholder instead.
                    // Tapping the box switches to the editable field.
                    val shown = if (draft.key.isEmpty()) "sk-..." else "•".repeat(draft.key.length.coerceAtMost(30))
                    val col = if (draft.key.isEmpty()) KY_DIM2 else KY_INK
                    Box(
                        Modifier.fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(veil(0.55f))
                            .border(Skin.borderW, KY_CARD_LINE, RoundedCornerShape(10.dp))
                            .tapNoIndication { draft.eye = true }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(shown, color = col, fontSize = 13f, lineHeight = 20f)
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            SetBtn(if (draft.eye) "隐藏" else "显示", onClick = { draft.eye = !draft.eye })
        }
        // Only an exact match on base URL selects a preset. Editing even one character of a preset
        // address drops the where-to-get-a-key link and shows the generic hint instead.
        val cur = PROVS.firstOrNull { p -> p.base == draft.base }
        if (cur != null && cur.url.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("去哪里拿：", color = KY_DIM2, fontSize = 11.5f, lineHeight = 18f)
                Box(
                    Modifier.tapNoIndication { Platform.openUrl?.invoke(cur.url) }
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    Text(
                        cur.url.removePrefix("https://").removePrefix("http://"),
                        color = KY_ACCENT,
                        fontSize = 11.5f,
                        fontWeight = 600,
                        lineHeight = 18f
                    )
                }
            }
        } else {
            SetHint("填服务商给你的 API Key，一般以 sk- 开头。")
        }
        Spacer(Modifier.height(20.dp))
        SetSecTitle("3　选择模型")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The busy check in onClick keeps a second tap from launching another pull while one
            // is running, since this button is not disabled.
            SetBtn(if (pulling.value) "拉取中…" else "拉取可用模型", primary = true, onClick = { if (!pulling.value) doPull(draft, scope, pulling, msg, good) })
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f)) {
                Text(draft.pullHint, color = KY_DIM2, fontSize = 11f, lineHeight = 18f)
            }
        }
        if (draft.models.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("共 ${draft.models.size} 个", color = KY_DIM2, fontSize = 11f, lineHeight = 18f)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) {
                    SetField(draft.model, { v -> draft.model = v; msg.value = "" }, placeholder = "输入几个字过滤，或直接填模型名")
                }
            }
            Spacer(Modifier.height(8.dp))
            // The typed text filters the list unless it is empty or names a model exactly
            val q = draft.model.trim()
            // Example with models gpt-4o, gpt-4o-mini and deepseek-chat: typing 4o shows the first
            // two. Typing GPT-4O matches exactly, ignoring case, so all three show. Typing xyz
            // matches nothing and also falls back to all three. At most 40 rows are drawn in every
            // case.
            val exact = draft.models.any { m -> m.equals(q, ignoreCase = true) }
            val filtered = if (q.isEmpty() || exact) draft.models else draft.models.filter { m -> m.lowercase().contains(q.lowercase()) }
            val shown = (if (filtered.isEmpty()) draft.models else filtered).take(40)
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(veil(0.45f))
                    .border(Skin.borderW, KY_CARD_LINE, RoundedCornerShape(10.dp))
            ) {
                shown.forEach { m ->
                    val sel = m == draft.model
                    Box(
                        Modifier.fillMaxWidth()
                            .height(38.dp)
                            .tapNoIndication { draft.model = m; msg.value = "" }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                m,
                                Modifier.weight(1f),
                                color = if (sel) KY_ACCENT else KY_INK,
                                fontSize = 12f,
                                fontWeight = if (sel) 500 else 400,
                                lineHeight = 18f
                            )
                            if (sel) {
                                Text("✓", color = KY_ACCENT, fontSize = 11f, lineHeight = 16f)
                            }
                        }
                    }
                }
            }
            if (draft.modelsNote.isNotEmpty()) {
                SetHint(draft.modelsNote)
            }
            SetHint("清单里没有就手填，名字照抄。")
        } else {
            Spacer(Modifier.height(10.dp))
            SetLabel("选中的模型")
            // Without a pulled list the model is a plain text field; a pull that succeeds but
            // returns an empty list also lands here.
            SetField(draft.model, { v -> draft.model = v; msg.value = "" }, hint = "清单里没有就手填，名字照抄。")
        }
        Spacer(Modifier.height(20.dp))
        SetSecTitle("4　测试与保存")
        Row(verticalAlignment = Alignment.CenterVertically) {
            val testLabel = if (testing.value) "测试中…" else "测试连接"
            // Besides disabling the button, onClick rechecks testing before starting doTest.
            SetBtn(testLabel, enabled = !testing.value, onClick = { if (!testing.value) doTest(draft, scope, msg, good, testing) })
            Spacer(Modifier.width(8.dp))
            // Saving runs synchronously on tap and has no busy flag.
            SetBtn("保存", primary = true, onClick = { doSave(draft, msg, good, customVer, cfgSnap) })
        }
        if (msg.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // The message colour follows good, which each action sets alongside msg, so success
            // shows in the accent colour and anything else in red.
            val fc = if (good.value) KY_ACCENT else Color(0.72f, 0.18f, 0.16f)
            Text(msg.value, color = fc, lineHeight = 19f, fontWeight = 500, fontSize = 11.5f)
        }
        Spacer(Modifier.height(22.dp))
        Box(
            Modifier.fillMaxWidth().height(34.dp).tapNoIndication { advOpen.value = !advOpen.value },
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                (if (advOpen.value) "▾　" else "▸　") + "进阶设置（温度 / 连接方式）",
                color = KY_DIM2,
                fontSize = 12f,
                lineHeight = 20f
            )
        }
        // Collapsing the section only hides the fields; temperature, connection mode and proxy
        // keep their values in the draft.
        if (advOpen.value) {
            Spacer(Modifier.height(6.dp))
            SetLabel("温度（0.2 更稳、0.8 更活，解卦建议 0.5 左右）")
            SetField(draft.temp, { v -> draft.temp = v; msg.value = "" })
            Spacer(Modifier.height(14.dp))
            SetLabel("连接方式")
            Row(verticalAlignment = Alignment.CenterVertically) {
                SetBtn("直连", primary = draft.wire == "direct", onClick = { draft.wire = "direct" })
                Spacer(Modifier.width(8.dp))
                SetBtn("本地中转", primary = draft.wire == "proxy", onClick = { draft.wire = "proxy" })
            }
            SetHint("直连最简单，一般不用改。只有这家服务商不让网页调用它、怎么换都连不上时，才需要切到「本地中转」——那要另有一个中转程序在这台电脑上跑着。")
            // The proxy address field appears only in proxy mode, but its value stays in the draft
            // when switching back to direct.
            if (draft.wire == "proxy") {
                Spacer(Modifier.height(12.dp))
                SetLabel("中转地址")
                SetField(draft.proxy, { v -> draft.proxy = v; msg.value = "" })
            }
        }
        Spacer(Modifier.height(20.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        Spacer(Modifier.height(12.dp))
        // Clearing wipes the store, then resets the draft to the first preset's base and model
        // with direct mode, the default proxy address and temperature 0.5, and empties the key,
        // custom entry and pulled list. PROVS must hold at least one entry or PROVS[0] throws. The
        // snapshot is then reloaded from the store.
        SetBtn(
            "清空配置",
            danger = true,
            onClick = {
                LlmStore.clear()
                val p = PROVS[0]
                draft.base = p.base
                draft.model = p.model
                draft.customK = ""
                draft.key = ""
                draft.wire = "direct"
                draft.proxy = "http://127.0.0.1:8788"
                draft.temp = "0.5"
                draft.models = listOf()
                draft.pullHint = ""
                draft.modelsNote = ""
                msg.value = "已清空配置"
                good.value = true
                cfgSnap.value = LlmStore.load()
            }
        )
        Spacer(Modifier.height(34.dp))
    }
}

/** 拉取模型清单；拉不到就拿预设里的常用模型顶上，并在提示里说明。 */
private fun doPull(draft: LlmDraft, scope: CoroutineScope, pulling: MutableState<Boolean>, msg: MutableState<String>, good: MutableState<Boolean>) {
    // The config is built before launching, so edits made while the request runs do not change
    // what is sent.
    val cfg = draft.cfg()
    pulling.value = true
    msg.value = ""
    draft.pullHint = "正在向服务商要模型清单…"
    scope.launch {
        try {
            // A missing list channel throws inside try, so it takes the same path as a network
            // failure: the preset models are shown and the hint carries the error message.
            val list = Platform.list ?: throw IllegalStateException("没有可用的联网通道")
            val ids = withContext(ioDispatcher) { list(cfg.apiUrl("/models"), cfg.headers()) }
            draft.models = ids
            draft.pullHint = "从服务商拉到 ${ids.size} 个模型"
            draft.modelsNote = ""
        } catch (e: Throwable) {
            // Cancellation is rethrown, so a cancelled scope ends the coroutine instead of filling
            // in the fallback list; finally still clears pulling.
            if (e is CancellationException) throw e
            draft.models = PROVS.map { it.model }
            draft.pullHint = "没拉到（${e.message ?: "无法连接"}），下面是软件内置的常用清单"
            draft.modelsNote = "内置清单不一定是这家的，以服务商控制台里的模型名为准。"
        } finally {
            pulling.value = false
        }
    }
}

/** 用草稿配置发一句短话，看能否连通。 */
private fun doTest(draft: LlmDraft, scope: CoroutineScope, msg: MutableState<String>, good: MutableState<Boolean>, testing: MutableState<Boolean>) {
    val cfg = draft.cfg()
    // missing returns an empty string when nothing required is absent. Otherwise its text becomes
    // a red message and the function returns before sending anything, leaving testing unchanged.
    val miss = LlmStore.missing(cfg)
    if (miss.isNotEmpty()) { msg.value = miss; good.value = false; return }
    testing.value = true
    msg.value = ""
    scope.launch {
        try {
            val chat = Platform.chat ?: throw IllegalStateException("没有可用的联网通道")
            // The reply is trimmed and cut to 40 characters before it is shown with the model
            // name.
            val out = withContext(ioDispatcher) { chat(cfg.apiUrl("/chat/completions"), cfg.headers(), cfg.chatBody("你在做连通测试。", "只回复「通」。", false)) }
            msg.value = "连接成功 · ${cfg.model} 回复：${out.trim().take(40)}"
            good.value = true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val m = e.message.orEmpty()
            // An error message starting with HTTP is reported as a failed test with that text. Any
            // other error reads as unable to connect, with a default phrase when the message is
            // null or empty.
            msg.value = if (m.startsWith("HTTP")) "测试失败：$m" else "无法连接：${m.ifEmpty { "网络不通" }}"
            good.value = false
        } finally {
            testing.value = false
        }
    }
}

/** 保存草稿；选中自定义条目时连同它的地址、模型和 key 一起记下。 */
private fun doSave(draft: LlmDraft, msg: MutableState<String>, good: MutableState<Boolean>, customVer: MutableState<Int>, cfgSnap: MutableState<LlmCfg>) {
    val cfg = draft.cfg()
    // Saving happens before validation, so incomplete settings are still stored. The message then
    // appends what is missing and is coloured as a failure.
    LlmStore.save(cfg)
    if (draft.customK.isNotEmpty()) {
        LlmStore.upsertSvc(draft.customK, cfg.base, cfg.model, cfg.key)
        // The counter rises once per save that carries a custom entry, so anything reading
        // customVer sees a new value after each such save.
        customVer.value = customVer.value + 1
    }
    // The snapshot is reloaded from the store rather than copied from cfg.
    cfgSnap.value = LlmStore.load()
    val miss = LlmStore.missing(cfg)
    msg.value = if (miss.isEmpty()) "已保存" else "已保存，但$miss"
    good.value = miss.isEmpty()
}
