/*
 * Builds the prompts for re-judging a past reading against its confirmed outcome and for follow-up
 * questions, sends them to a streaming model, and splits the reply. reviewCase calls rvUser, which
 * rebuilds the original cast through ctxOf and judgeTextOf, then adds reviewBlock and ruleBlock.
 * Both blocks read saved records and rules from RecStore. Follow-up history lives in each record's
 * "thread" field: appendThread writes to it and threadOf reads it back.
 */
package com.torsatra.k.pages

import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context
import com.torsatra.k.judge.RV_GUARD
import com.torsatra.k.judge.RV_SYS
import com.torsatra.k.judge.buildBlocks
import com.torsatra.k.judge.buildContext
import com.torsatra.k.judge.plainAll

/**
 * Returns an empty string when no rules are stored, so callers can append the result without a
 * check. Rules are numbered from 1 in stored order.
 */
fun ruleBlock(): String {
    val rules = RecStore.loadRules()
    if (rules.isEmpty()) return ""
    val lines = mutableListOf<String>()
    lines += "【本门已确认的准则 · 必须遵守】"
    lines += "（这些是卦主本人逐条确认过的修正，来自实断复盘。遇到同类情形按它断，与判据冲突时以它为准。）"
    rules.forEachIndexed { i, r ->
        val at = r["at"] ?: ""
        val gua = if ((r["gua"] ?: "").isNotEmpty()) "，${r["gua"]}" else ""
        val rule = stripTags(r["rule"] ?: "")
        lines += "· 第 ${i + 1} 条（$at$gua）：$rule"
        val why = stripTags(r["why"] ?: "")
        if (why.isNotEmpty()) lines += "    依据：$why"
    }
    // The trailing empty entry makes the joined text end in a newline, so the next appended block
    // starts on its own line.
    lines += ""
    return lines.joinToString("\n")
}

fun reviewBlock(): String {
    // Only records with non-empty feedback count, and takeLast(6) keeps the last six of them in
    // stored order.
    val hit = RecStore.load().filter { (it["fb"] ?: "").isNotEmpty() }
    if (hit.isEmpty()) return ""
    val lines = mutableListOf<String>()
    lines += "【过往复盘 · 只作校准，不要拿它当规则往新卦上套】"
    hit.takeLast(6).forEach { r ->
        val t = r["t"] ?: ""; val gua = r["gua"] ?: ""; val q = r["q"] ?: ""
        // Any feedback value other than "错" is reported as a correct reading.
        val wasWrong = r["fb"] == "错"
        lines += "· $t　$gua　问「$q」　→ " + (if (wasWrong) "我上次断错了" else "上次断对了") +
            (if ((r["note"] ?: "").isNotEmpty()) "；实际情况：${r["note"]}" else "")
    }
    lines += "复盘里凡是我上次断错的地方，这次要留意别再犯；但每卦仍以本卦自己的判据为准。"
    lines += ""
    return lines.joinToString("\n")
}

// 去掉 HTML 标签
private fun stripTags(s: String): String = s.replace(Regex("<[^>]+>"), "")

// 由记录里存的起卦信息重建判卦上下文；信息不全时返回 null
fun ctxOf(rec: Map<String, String>): Context? {
    val g = rec["gua"] ?: return null
    // The gua field is read as numbers joined by "·", then an ideographic space and a name. For
    // example, "3 · 5 · 2" + U+3000 + name gives the numbers ["3","5","2"] and that name as
    // ziName.
    val parts = g.split("\u3000")
    val nums = parts[0].split("·").map { it.trim() }.filter{it.isNotEmpty()}
    // Returns null when there are fewer than three numbers or when zi is missing or not an
    // integer. Any numbers after the third are dropped by take(3).
    if (nums.size < 3) return null
    val zi = rec["zi"]?.toIntOrNull() ?: return null
    val cast = Cast(
        steps = emptyList(), zi = zi, gi = emptyList(),
        g = nums.take(3), ziName = if (parts.size >1) parts[1].trim() else "",
        mode = "clock", src = rec["src"] ?: ""
    )
    return buildContext(rec["q"] ?: "", rec["bg"] ?: "", rec["catKey"] ?: "general", cast)
}

/**
 * 重断必须基于当初的起卦。这里用**现在的算法**，从同一个起卦、同一个问题重算一遍，
 * 得到"应当如何断"的依据。
 */
fun judgeTextOf(rec: Map<String, String>): String {
    val ctx = ctxOf(rec) ?: return ""
    val blocks = buildBlocks(ctx)
    return plainAll(ctx, blocks)
}

/**
 * The judgment section appears only when ctxOf can rebuild the cast. The original reading and the
 * outcome always appear, with a placeholder when empty.
 */
fun rvUser(rec: Map<String, String>): String {
    val q = rec["q"]; val bg = rec["bg"]; val gua = rec["gua"]; val cat = rec["cat"]
    val origDc = rec["duanci"] ?: ""
    val real = rec["note"] ?: ""
    val b = StringBuilder()
    b.append("请在这一卦的体系内复盘：\n\n")

    val now = judgeTextOf(rec)
    if (now.isNotEmpty()) b.append("【这一卦的判据 · 与解卦时同一份】\n").append(now).append("\n")
    if (origDc.isNotEmpty()) b.append("【我当时给的断辞】\n").append(origDc).append("\n")
    else b.append("【我当时给的断辞】（未记）\n")
    b.append("【实际结果·卦主确认】").append(if(real.isNotEmpty()) real else "（卦主未写实际情况）").append("\n\n")
    b.append(reviewBlock()).append(ruleBlock())
    b.append("请按格式复盘。")
    return b.toString()
}

// 按平台选系统提示：轻量版用 SYS_LITE
private fun sysBase(): String = if (Platform.lite) com.torsatra.k.judge.SYS_LITE else com.torsatra.k.judge.SYS
suspend fun reviewCase(rec: Map<String,String>, onText: (String)->Unit): RvOut {
    val cfg = LlmStore.load()
    val sys = sysBase() + RV_SYS + RV_GUARD
    val user = rvUser(rec)
    // Each streamed chunk is reformatted by rvFmtPlain before it reaches onText. The unformatted
    // full text is kept for parsing.
    val text = askModelStream(cfg, sys, user) { onText(rvFmtPlain(it)) }

    var rule = ""
    // Captures the first line after "RULE" with either an ASCII or a full-width colon, up to the
    // end of that line.
    Regex("RULE[:：]\\s*(.+)").find(text)?.let{rule=it.groupValues[1].trim()}
    var basis = ""
    // Basis is the text after 【依据】, stopping at the next line that starts with 【 or at the end of
    // the text.
    Regex("【依据】([\\s\\S]*?)(?=\\n【|$)").find(text)?.let{basis=it.groupValues[1].trim()}
    // Removes everything from the first RULE marker to the end, together with the whitespace
    // before it, so the rule is not shown twice.
    val body = rvFmtPlain(text).replace(Regex("\\s*RULE[:：][\\s\\S]*$"), "")
    return RvOut(body, basis, rule)
}

// ★ 格式化：【段名】后换行起笔
fun rvFmtPlain(t:String):String {
    val out = StringBuilder()
    t.split("\n").forEachIndexed { idx, l0 ->
        val l = l0.trim()
        if (idx>0) out.append("\n")
        if (l.isEmpty()) return@forEachIndexed
        val m = Regex("^【(.+?)】\\s*(.*)$").find(l)
        if (m != null) {
            out.append("【").append(m.groupValues[1]).append("】")
            if (m.groupValues[2].isNotEmpty()) out.append("\n").append(m.groupValues[2])
        } else out.append(l)
    }
    return out.toString()
}

// ══ 追问：一卦可以反复问 ══
// 上下文 = 判据 + 断辞 + 历史追问 + 准则 + 新问题。
// thread 格式：q1 \u0001 a1 \u0001 q2 \u0001 a2 ...
fun followUpUser(rec: Map<String, String>, q: String): String {
    val b = StringBuilder()
    b.append(com.torsatra.k.judge.FOLLOW_HEAD).append("\n\n")

    val now = judgeTextOf(rec)
    if (now.isNotEmpty()) b.append(com.torsatra.k.judge.FOLLOW_L_JUDGE).append("\n").append(now).append("\n\n")

    val dc = rec["duanci"] ?: ""
    if (dc.isNotEmpty()) b.append(com.torsatra.k.judge.FOLLOW_L_DUANCI).append("\n").append(dc).append("\n")

    val hit = threadOf(rec)
    b.append("\n").append(com.torsatra.k.judge.FOLLOW_L_ASKED).append("\n")
    // When there is no history yet, the first-question marker takes the place of the numbered
    // pairs.
    if (hit.isEmpty()) b.append(com.torsatra.k.judge.FOLLOW_L_FIRST).append("\n")
    hit.forEachIndexed { i, pair ->
        b.append(com.torsatra.k.judge.FOLLOW_Q_PRE).append(i + 1).append(com.torsatra.k.judge.FOLLOW_COLON).append(pair.first).append("\n")
        b.append(com.torsatra.k.judge.FOLLOW_A_PRE).append(i + 1).append(com.torsatra.k.judge.FOLLOW_COLON).append(pair.second).append("\n")
    }

    b.append("\n").append(ruleBlock())
    b.append(com.torsatra.k.judge.FOLLOW_L_ASK).append("\n").append(q).append("\n\n")
    b.append(com.torsatra.k.judge.FOLLOW_L_RULES).append("\n")
    com.torsatra.k.judge.FOLLOW_RULES.forEach { b.append(it).append("\n") }
    return b.toString()
}

fun threadOf(rec: Map<String, String>): List<Pair<String, String>> {
    val raw = rec["thread"] ?: ""
    if (raw.isEmpty()) return emptyList()
    val parts = raw.split("\u0001")
    val out = mutableListOf<Pair<String, String>>()
    var i = 0
    // An unpaired trailing element is dropped. For example, "a␁b␁c" gives only (a, b).
    while (i + 1 < parts.size) { out += parts[i] to parts[i+1]; i += 2 }
    return out
}

fun appendThread(id: String, q: String, a: String) {
    val all = RecStore.loadRaw()
    all.forEach { if (it["id"] == id) {
        val old = it["thread"] ?: ""
        it["thread"] = (if (old.isEmpty()) "" else old + "\u0001") + q + "\u0001" + a
    } }
    RecStore.save(all.toList())
}

// 断辞转纯文本：去粗体标记和 HTML 标签，合并空白，逐行修剪
fun plainDuanci(t: String): String =
    t.replace("**","").replace("__","")
        .replace(Regex("<br\\s*/?>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace(Regex("[ \\t]+"), " ")
        .split("\n").map { it.trim() }.joinToString("\n").trim()
