/*
 * Renders the data section of a settings list: a picker for the export folder, rows to export and
 * import backups, and actions that clear or reset stored data. The caller passes in the counts
 * caseN and ruleN. After each store change the code bumps ver, and results are reported through
 * msg for backup actions and cleanupMsg for cleanup actions. Each message shows under its own
 * group only when it is non-empty. Platform hooks are nullable, so an action does nothing when its
 * hook is absent. Clearing rules and resetting everything each need two taps.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.parseRows
import com.torsatra.k.judge.sliceArray
import kotlinx.coroutines.delay

/** 数据 section —— 保存位置 + 备份恢复 + 清理重置。 */
@Composable
fun LazyItemScope.DataPageItem(
    caseN: Int, ruleN: Int, msg: MutableState<String>, ver: MutableState<Int>,
    cleanupMsg: MutableState<String>, rulesArmed: MutableState<Boolean>,
) {
    SetSecTitle("保存位置", 0)
    // 导出目录：null=没设，导出时自己选。
    val exportDirLabel = remember { mutableStateOf(Platform.exportDirLabel?.invoke()) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = exportDirLabel.value ?: "没设，导出时自己选",
            fontSize = 11f,
            color = if (exportDirLabel.value == null) KY_DIM2 else KY_DIM,
            lineHeight = 18f,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The picked uri string itself becomes the shown label. A null result, such as a
            // cancelled picker, leaves the current label as it was.
            SetBtn(
                label = if (exportDirLabel.value == null) "选文件夹" else "改位置",
                onClick = remember {
                    {
                        // 选完立刻存住
                        Platform.pickExportDir?.invoke { uri ->
                            if (uri != null) exportDirLabel.value = uri
                        }
                    }
                })
            Spacer(Modifier.width(8.dp))
            // Stays disabled until a folder has been chosen.
            SetBtn(label = "打开文件夹", enabled = exportDirLabel.value != null, onClick = remember { { Platform.openExportDir?.invoke() } })
            if (exportDirLabel.value != null) {
                Spacer(Modifier.width(8.dp))
                // Clears the platform setting and the local label together. This hides this button
                // and switches the first button back to its "选文件夹" label.
                SetBtn(label = "恢复默认", onClick = remember { { Platform.resetExportDir?.invoke(); exportDirLabel.value = null } })
            }
        }
    }
    // 分隔
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
    Spacer(Modifier.height(14.dp))
    SetSecTitle("备份与恢复", 0)
    // remember(caseN) rebuilds the lambda when the count changes, so the success message quotes
    // the current count. The export text is produced when the button is tapped, not when the row
    // is composed.
    SetDataRow(
        title = "卦例本",
        desc = "记下来的卦。标过「应验/没应验」的，会在下次解卦时一并交给模型作校准。",
        count = "$caseN 则",
        canExport = caseN > 0,
        onExport = remember(caseN) {
            { exportAsk("道家小六壬-卦例本.json", RecStore.exportCasesText()) { uri ->
                msg.value = if (uri == null) "没保存（可能取消了）。" else "✓ 已导出 $caseN 则 → $uri"
                // ver is bumped whether or not the save went through.
                Session.say(msg.value); ver.value++
            } }
        },
    )
    SetDataRow(
        title = "准则",
        desc = "复盘里你逐条确认过的修正，解卦时会一起交给模型。导得走，换机器不至于从零调教。",
        count = "$ruleN 条",
        canExport = ruleN > 0,
        onExport = remember(ruleN) {
            { exportAsk("道家小六壬-准则.json", RecStore.exportRulesText()) { uri ->
                msg.value = if (uri == null) "没保存（可能取消了）。" else "✓ 已导出 $ruleN 条准则 → $uri"
                // The same as the case export, but for rules, keyed on ruleN.
                Session.say(msg.value); ver.value++
            } }
        },
    )
    // 导入：从旧版/别的机器带来的备份。只往里加，不覆盖本机已有的；重复的不加。
    SetDataRow(
        title = "旧数据导入", desc = "从旧版或别的机器带来的备份。只往里加，不覆盖本机已有的，重复的自动跳过。",
        count = "", canExport = true,
        onExport = remember {
            {
                // A null text means nothing was read. That case only sets the message and then
                // falls through to the ver bump.
                Platform.pickText?.invoke { txt ->
                    if (txt == null) {
                        msg.value = "没读到文件（可能取消了）。"
                    } else {
                        // 先去掉开头的 BOM 和空白
                        val s = txt.trimStart('\ufeff', ' ', '\n', '\r', '\t')
                        var gua = emptyList<MutableMap<String, String>>(); var rules = emptyList<MutableMap<String, String>>()
                        var bad = false
                        // Any Throwable from parsing marks the file as bad. Lists filled before
                        // the throw are then ignored, because the bad branch wins below.
                        try {
                            // Text starting with "[" is read as one flat array. Anything else is
                            // read as an object with separate "cases" and "rules" arrays.
                            if (s.startsWith("[")) {
                                // 老格式：一个数组
                                for (m in parseRows(s)) {
                                    // 老文件里准则不单成一档，混在卦例里——靠 rule 字段才分得清
                                    val isR = (m["rule"] ?: "").isNotEmpty()
                                    // A row with a non-empty rule field counts as a rule.
                                    // Otherwise it is kept as a case only if it has a q or gua
                                    // key, and all other rows are dropped. For example,
                                    // {"rule":"","q":"x"} becomes a case.
                                    if (isR) rules = rules + m else if (m.containsKey("q") || m.containsKey("gua")) gua = gua + m
                                }
                            } else {
                                // 卦例和准则是并列字段
                                gua = parseRows(sliceArray(s, "cases"))
                                rules = parseRows(sliceArray(s, "rules"))
                            }
                        } catch (_: Throwable) { bad = true }
                        when {
                            bad -> msg.value = "这个文件不是本应用导出的 JSON。"
                            // A file that parses but yields no rows gets its own message and
                            // merges nothing.
                            gua.isEmpty() && rules.isEmpty() -> msg.value = "这个文件里没有卦例，也没有准则。"
                            else -> {
                                // The cases merge runs before the rules merge, and the counts they
                                // return are spliced into the message.
                                msg.value = "✓ 导入 " + RecStore.mergeCases(gua) + " 则卦例、" +
                                    RecStore.mergeRules(rules) + " 条准则（重复的跳过了）"
                                Session.say(msg.value)
                            }
                        }
                    }
                    // Bumped for every outcome, including a cancelled pick and a bad file.
                    ver.value++
                }
            }
        },
        buttonLabel = "导入",
    )
    if (msg.value.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(msg.value, fontSize = 11.5f, fontWeight = 500, lineHeight = 19f, color = KY_ACCENT)
    }
    // 分隔
    Spacer(Modifier.height(16.dp))
    SetSecTitle("清理与重置", 0)
    // A single tap, enabled only while caseN > 0.
    DataActionRow("清空卦例本", "卦例移入回收站，可恢复。", "清空", caseN > 0,
        remember {
            {
                RecStore.clearAll(); cleanupMsg.value = "卦例本已清空（进了回收站，能捞回来）"
                ver.value++
            }
        })
    // rulesArmed belongs to the caller and has no timeout here. It stays armed until the second
    // tap, unlike the reset below.
    DataActionRow("清空准则", if (rulesArmed.value) "清空后无法恢复；卦例本不受影响。" else "清空复盘确认过的准则，不影响卦例本。",
        if (rulesArmed.value) "确认清空" else "清空", ruleN > 0,
        remember {
            {
                // 第一次点只是上膛，再点才真清
                if (rulesArmed.value) { rulesArmed.value = false
                    // The flag is disarmed before the rules are cleared, so the row returns to its
                    // one-tap state.
                    RecStore.clearRules(); cleanupMsg.value = "准则已清空（卦例本不受影响）"; ver.value++
                } else rulesArmed.value = true
            }
        })
    // 两步确认：第一次点只是上膛，第二次才真清
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("全部重置", fontSize = 13.5f, fontWeight = 500, lineHeight = 22f)
            Text("清掉模型配置、主题选择和卦例本，回到刚装好的状态。", fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
        }
        Spacer(Modifier.width(8.dp))
        // The armed state is local to this row and starts unarmed on each new composition.
        val resetArmed = remember { mutableStateOf(false) }
        // 上膛后过一会儿没再点就自动撤回
        LaunchedEffect(resetArmed.value) {
            // The effect is keyed on the flag. Arming starts a 3000 ms timer. A confirming tap
            // sets the flag to false, which changes the key and cancels the pending delay.
            if (resetArmed.value) {
                delay(3000)
                resetArmed.value = false
            }
        }
        SetBtn(label = if (resetArmed.value) "真的要重置？" else "重置", danger = true,
            onClick = remember {
                {
                    if (!resetArmed.value) {
                        resetArmed.value = true
                    } else {
                        // Uses wipeCases rather than the clearAll used by the case row. Both
                        // stores are cleared before the flag is disarmed and the message is set.
                        LlmStore.clear(); RecStore.wipeCases()
                        resetArmed.value = false
                        cleanupMsg.value = "✓ 已重置：模型配置、卦例本都清空了"; Session.say(cleanupMsg.value); ver.value++
                    }
                }
            })
    }
    // Cleanup results are shown apart from msg, so backup and cleanup messages can appear at the
    // same time.
    if (cleanupMsg.value.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(cleanupMsg.value, fontSize = 11.5f, fontWeight = 500, lineHeight = 19f, color = KY_ACCENT)
    }
    // 底部
    Spacer(Modifier.height(30.dp))
}
