/*
 * Builds the supplementary judgement items for a category from the CATS table, and checks them
 * against a built-in baseline. extrasDump builds a context from a hand-made cast, runs extrasOf
 * and serialises the result. extrasSelfCheck compares each serialised result with the stored
 * expect string of its EXTRA_CASES entry.
 */
package com.torsatra.k.judge

/**
 * 【补充类型引擎】extrasOf —— 读 CATS 表。
 * 按 catKey 取 CATS[catKey]（缺省用 general），输出 none/thin 提示以及 rules/yingqi 条目。
 *
 * 由 EXTRA_CASES 回归基线保护。
 */

fun extrasOf(catKey: String, c: Context): List<BlockItem> {
    val out = mutableListOf<BlockItem>()
    // An unknown catKey falls back to "general". If "general" is also missing, the result is an
    // empty list with no coverage hint.
    val cat = CATS[catKey] ?: CATS["general"] ?: return emptyList()

    // 材料覆盖不足时先给一条提示
    if (cat.coverage == "none") {
        out += BlockItem(
            "本类材料未载",
            cat.note.ifEmpty { "本次材料对【${cat.name}】没有专门断法，别自己补。" },
            "JUDGE",
        )
    } else if (cat.coverage == "thin") {
        out += BlockItem(
            "本类材料较少",
            cat.note.ifEmpty { "本次材料对【${cat.name}】只有零星几处。" },
            "JUDGE",
        )
    }
    for (r in cat.rules) {
        // 既无引文也无按语的规则不输出
        if (r.quote.isEmpty() && r.note.isEmpty()) continue
        val line = buildString {
            if (r.quote.isNotEmpty()) append("${r.quote}。")
            if (r.note.isNotEmpty()) append("〔${r.note}〕")
        }.ifEmpty { r.name }
        out += BlockItem(r.name, line, r.src)
    }
    // Unlike rules, yingqi entries are never skipped. One with empty quote and note gets its own
    // name as its text.
    for (r in cat.yingqi) {
        val line = buildString {
            if (r.quote.isNotEmpty()) append("${r.quote}。")
            if (r.note.isNotEmpty()) append("〔${r.note}〕")
        }.ifEmpty { r.name }
        out += BlockItem("应期 · ${r.name}", line, r.src)
    }
    return out
}

/** 用手工盘面构造完整上下文，供自检使用。 */
private fun ctxFor(catKey: String, zi: Int, g: List<String>, q: String): Context {
    val steps = listOf(1, 1, 1)                // 占位
    val gi   = listOf(0, 0, 0)
    // zi is 1-based, so zi = 1 reads ZHI[0]; zi = 0 throws an index error.
    val zhi  = ZHI[zi - 1]
    val cast = Cast(steps, zi, gi, g, zhi, "", "")
    return buildContext(q, "", catKey, cast)
}

/** 自检用：把指定 catKey 的 extras 输出成字符串便于比对。 */
fun extrasDump(catKey: String, zi: Int, g: List<String>, q: String): String {
    val c = ctxFor(catKey, zi, g, q)
    return extrasOf(catKey, c).joinToString("\u0001") { "${it.lb}|${it.tx}|${it.src}" }
}

/** 内置基线回归：比对 EXTRA_CASES 的 expect；返回 OK/FAIL + 失败清单。 */
fun extrasSelfCheck(): String {
    if (EXTRA_CASES.isEmpty()) return "SKIP：未生成快照"
    val fails = mutableListOf<String>()
    var ok = 0
    for (case in EXTRA_CASES) {
        val got = extrasDump(case.catKey, case.zi, case.g, case.q)
        if (got == case.expect) ok++ else fails += case.name
    }
    return if (fails.isEmpty()) "OK ${ok}/${EXTRA_CASES.size}"
           else "FAIL ${fails.size}/${EXTRA_CASES.size}：${fails.take(8).joinToString("、")}${if (fails.size>8) " 等" else ""}"
}
