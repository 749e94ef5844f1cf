/*
 * Persists the model settings and two row lists, custom entries and per-entry service settings,
 * through Platform's get and put functions. Reads return defaults when get is absent, and writes
 * are skipped when put is absent. Custom and service rows are linked by their shared "k" value:
 * addCustom mints the key, upsertSvc stores that entry's base, model and key, and delCustom
 * removes both rows. Each list is read fresh, changed, then written back whole with dumpRows.
 */
package com.torsatra.k.pages

import com.torsatra.k.judge.dumpRows
import com.torsatra.k.judge.parseRows
import kotlinx.datetime.Clock

/** 模型配置的存取与接口条目的增删改。 */
object LlmStore {
    private const val K_WIRE = "llm.wire"
    private const val K_BASE = "llm.base"
    private const val K_MODEL = "llm.model"
    private const val K_KEY = "llm.key"
    private const val K_TEMP = "llm.temp"
    private const val K_PROXY = "llm.proxy"
    private const val K_CUSTOMS = "xlr-customs"
    private const val K_SVCS = "xlr-svcs"

    /** 取已存配置；没存过就用默认。 */
    fun load(): LlmCfg {
        val cfg = LlmCfg()
        // With no get function every field keeps its LlmCfg default.
        val get = Platform.get ?: return cfg
        return LlmCfg(
            wire = get(K_WIRE) ?: cfg.wire,
            base = get(K_BASE) ?: cfg.base,
            model = get(K_MODEL) ?: cfg.model,
            key = get(K_KEY) ?: cfg.key,
            temp = get(K_TEMP)?.toDoubleOrNull() ?: cfg.temp,
            proxy = get(K_PROXY)?.ifEmpty { null } ?: cfg.proxy,
        )
    }

    fun save(c: LlmCfg) {
        val p = Platform.put ?: return
        p(K_BASE, c.base); p(K_MODEL, c.model); p(K_KEY, c.key)
        p(K_WIRE, c.wire); p(K_TEMP, c.temp.toString()); p(K_PROXY, c.proxy)
    }

    fun clear() {
        val p = Platform.put ?: return
        // Writes empty strings rather than removing keys, so load afterwards returns empty wire,
        // base, model and key; only temp and proxy fall back to defaults.
        listOf(K_WIRE, K_BASE, K_MODEL, K_KEY, K_TEMP, K_PROXY).forEach { p(it, "") }
    }

    // ── 自定义接口 ────────────────────────

    fun customs(): MutableList<MutableMap<String, String>> =
        parseRows(Platform.get?.invoke(K_CUSTOMS))

    fun saveCustoms(a: List<Map<String, String>>) {
        Platform.put?.invoke(K_CUSTOMS, dumpRows(a))
    }

    fun svcs(): MutableList<MutableMap<String, String>> =
        parseRows(Platform.get?.invoke(K_SVCS))

    fun svcOf(k: String): Map<String, String>? = svcs().firstOrNull { it["k"] == k }

    fun upsertSvc(k: String, base: String, model: String, key: String) {
        if (k.isEmpty()) return
        val a = svcs()
        var hit = false
        // Every row with this key is updated; a new row is appended only when none matched.
        a.forEach { if (it["k"] == k) { it["base"] = base; it["model"] = model; it["key"] = key; hit = true } }
        if (!hit) a.add(mutableMapOf("k" to k, "base" to base, "model" to model, "key" to key))
        Platform.put?.invoke(K_SVCS, dumpRows(a))
    }

    fun addCustom(name: String): String {
        val a = customs()
        // The key is the current epoch time in milliseconds, as a decimal string.
        val k = "" + Clock.System.now().toEpochMilliseconds()
        a.add(mutableMapOf("k" to k, "n" to name))
        saveCustoms(a)
        return k
    }

    fun delCustom(k: String) {
        saveCustoms(customs().filter { it["k"] != k })
        Platform.put?.let { it(K_SVCS, dumpRows(svcs().filter { r -> r["k"] != k })) }
    }

    /** 把已保存配置按接口地址匹配到自定义条目。 */
    fun customKeyOf(base: String): String {
        val b = base.trim().trimEnd('/')
        for (c in customs()) {
            val k = c["k"] ?: ""
            val sv = svcOf(k) ?: continue
            // An empty base never matches; the first matching custom entry wins, and "" means none
            // matched.
            if ((sv["base"] ?: "").trim().trimEnd('/') == b && b.isNotEmpty()) return k
        }
        return ""
    }

    /** 配置是否可用，不齐就返回要补的那一项；齐了返回 ""。 */
    fun missing(c: LlmCfg): String = when {
        c.base.isEmpty() -> "还没选服务商，接口地址是空的。"
        c.model.isEmpty() -> "还没挑模型。"
        c.wire == "direct" && c.key.isEmpty() &&
            !c.base.contains(Regex("localhost|127\\.0\\.0\\.1")) -> "还没填 API Key。"
        c.wire == "proxy" && c.proxy.isEmpty() -> "选了本地中转，但中转地址是空的。"
        else -> ""
    }
}
