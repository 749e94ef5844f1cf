/*
 * Keeps two record lists, cases and rules, each saved as one text string under its own key through
 * the Platform get and put hooks and converted with parseRows and dumpRows. Every change follows
 * the same steps: read the whole list, edit rows in place, then write the whole list back. Each
 * write bumps caseRevision or ruleRevision so Compose readers refresh. Deleting a case normally
 * only adds a deleted timestamp: load hides these rows and loadDeleted shows them, while purge and
 * wipeCases remove rows for good. Export and merge use the same text format, and a merge keeps the
 * local row when ids clash.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torsatra.k.judge.dumpRows
import com.torsatra.k.judge.parseRows
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** 一条卦例 case：
 *  id/t(时间)/q(所问)/bg/gua/cat/catKey/zi/src/duanci/ans/fb/note/rv/rvWhy/rvAt，
 *  裁判结果另写 rvRule；软删除时写 deleted（时间戳）。缺失字段按空串处理。
 */
object RecStore {
    /**
     * Cases and rules sit under separate keys, so each list is read and rewritten whole without
     * touching the other.
     */
    private const val KEY = "xlr-cases"
    private const val RKEY = "xlr-rules"

    /** 卦例库版本号，每次保存加一，供 Compose 读取时触发刷新。 */
    var caseRevision by mutableStateOf(0)
        private set

    /**
     * Only saveRules increments this, and the private setter keeps every increment inside this
     * object.
     */
    var ruleRevision by mutableStateOf(0)
        private set

    /**
     * Zero-padded minute-precision local time, so month 3, hour 9 and minute 7 become 03, 09 and
     * 07. Fixed-width strings like these sort in time order as plain text, which the merge sorts
     * on t and at depend on.
     */
    private fun stamp(): String {
        val n = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        fun p(i: Int) = if (i < 10) "0$i" else i.toString()
        return "${n.year}-${p(n.monthNumber)}-${p(n.dayOfMonth)} ${p(n.hour)}:${p(n.minute)}"
    }

    /** 全量读取（含已软删的墓碑）。
     *  只要未删除的卦例时走 [load]。 */
    fun loadRaw(): MutableList<MutableMap<String, String>> = parseRows(Platform.get?.invoke(KEY))

    /**
     * A row counts as live when deleted is missing or empty, so restore only needs to remove the
     * key.
     */
    fun load(): List<MutableMap<String, String>> =
        loadRaw().filter { it["deleted"].orEmpty().isEmpty() }

    fun save(a: List<MutableMap<String, String>>) {
        // When Platform.put is null the write is skipped silently and caseRevision stays
        // unchanged.
        val put = Platform.put ?: return
        put(KEY, dumpRows(a))
        caseRevision++
    }

    /** 新增一条卦例，返回新卦例 id。 */
    fun add(q: String, bg: String, gua: String, cat: String, catKey: String, src: String, zi: Int): String {
        val id = "c" + Clock.System.now().toEpochMilliseconds()
        // loadRaw, not load, is used so that tombstoned rows are written back along with the new
        // one.
        val a = loadRaw()
        a.add(
            mutableMapOf(
                "id" to id, "t" to stamp(), "q" to q, "bg" to bg, "gua" to gua,
                "cat" to cat, "catKey" to catKey, "zi" to zi.toString(),
                "src" to src, "duanci" to "", "ans" to "", "fb" to "", "note" to "",
                "rv" to "", "rvWhy" to "", "rvAt" to ""
            )
        )
        save(a)
        return id
    }

    /** 写入段辞（只针对未删除的卦例）。
     *  非 model 写入只在段辞为空且 ans 不是 model 时生效；model 写入会覆盖段辞并标 ans=model。
     *  内容无变化时不保存。
     */
    fun updateDuanci(id: String, text: String, model: Boolean) {
        if (id.isBlank() || text.isBlank()) return
        val a = loadRaw()
        val c = a.firstOrNull { it["id"] == id && it["deleted"].isNullOrEmpty() } ?: return
        // Non-model text is only a fallback: it is refused once any duanci exists or a model
        // answer has been recorded.
        if (!model && (c["duanci"].orEmpty().isNotBlank() || c["ans"] == "model")) return
        // Skips the write when nothing would change: the same text, plus ans already set to model
        // when this is a model write.
        if (c["duanci"] == text && (!model || c["ans"] == "model")) return
        c["duanci"] = text
        if (model) c["ans"] = "model"
        save(a)
    }

    /** 用户反馈：再点同值→取消。反馈不是“错”时清空裁判结果 rv/rvWhy。 */
    fun setFb(id: String, fb: String) {
        // Toggles fb: calling it twice with the same value clears fb, and because the empty value
        // is not 错, rv and rvWhy are cleared as well.
        val a = loadRaw(); a.forEach { if (it["id"] == id) { it["fb"] = if (it["fb"] == fb) "" else fb
            if (it["fb"] != "错") { it["rv"] = ""; it["rvWhy"] = "" }
        } }
        save(a)
    }

    /** 用户备注。 */
    fun setNote(id: String, note: String) {
        val a = loadRaw(); a.forEach { if (it["id"] == id) it["note"] = note }; save(a)
    }

    /** 软删除：写 deleted 时间戳。 */
    fun del(id: String) {
        val a = loadRaw()
        // Every row with a matching id is stamped, and the live or deleted state is not checked.
        a.forEach { if (it["id"] == id) it["deleted"] = Clock.System.now().toEpochMilliseconds().toString() }
        save(a)
    }

    /** 回收站：已软删且尚未物理删除的卦例。 */
    fun loadDeleted(): List<MutableMap<String, String>> = loadRaw().filter { it["deleted"].orEmpty().isNotEmpty() }

    /** 还原一条软删除卦例。 */
    fun restore(id: String) {
        val a = loadRaw(); a.forEach { if (it["id"] == id) it.remove("deleted") }; save(a)
    }

    /** 从回收站物理删除一条卦例。 */
    fun purge(id: String) {
        // Drops every row with this id whether or not it was soft-deleted.
        save(loadRaw().filter { it["id"] != id })
    }

    /** 全表软删除：尚未删除的卦例统一写入同一个 deleted 时间戳。 */
    fun clearAll() {
        val a = loadRaw()
        val stamp = Clock.System.now().toEpochMilliseconds().toString()
        // Rows that were already deleted keep their earlier stamp, so the trash still shows when
        // each one was removed.
        a.forEach { if (it["deleted"].orEmpty().isEmpty()) it["deleted"] = stamp }
        save(a)
    }

    /** 物理清空，与 clearAll 不同，不留墓碑。 */
    fun wipeCases() { save(emptyList()) }

    /** 裁判结果 rv/rvWhy/rvRule。 */
    fun setRv(id: String, html: String, why: String, rule: String) {
        val a = loadRaw()
        a.forEach { if (it["id"] == id) { it["rv"] = html; it["rvWhy"] = why; it["rvRule"] = rule } }
        save(a)
    }

    /* ===== 裁判规则库 ===== */

    fun loadRules(): MutableList<MutableMap<String, String>> = parseRows(Platform.get?.invoke(RKEY))

    fun saveRules(a: List<MutableMap<String, String>>) {
        val put = Platform.put ?: return
        put(RKEY, dumpRows(a))
        ruleRevision++
    }

    /** 添加一条规则：记下 规则本身 + 理由(why) + 出处(来源卦例的 id/gua/q)。返回新条数。 */
    fun addRule(from: Map<String, String>, rule: String, why: String): Int {
        // The returned count includes the new rule.
        val a = loadRules()
        a.add(
            mutableMapOf(
                "id" to ("r" + Clock.System.now().toEpochMilliseconds()), "at" to stamp(),
                "from" to (from["id"] ?: ""), "gua" to (from["gua"] ?: ""),
                "q" to (from["q"] ?: ""), "rule" to rule, "why" to why
            )
        )
        saveRules(a)
        return a.size
    }

    fun delRule(id: String) {
        saveRules(loadRules().filter { it["id"] != id })
    }

    /* ===== 导出 / 合并：卦例清单与规则清单各为一个文本串。 ===== */
    fun exportCasesText(): String = dumpRows(loadRaw())

    fun exportRulesText(): String = dumpRows(loadRules())

    /** 卦例并集——同 id 保留本机。 */
    fun mergeCases(incoming: List<MutableMap<String, String>>): Int {
        // have tracks ids already present, so incoming duplicates within the same batch are
        // skipped as well.
        val a = loadRaw(); val have = a.mapTo(mutableSetOf()) { it["id"] ?: "" }
        var n = 0
        for (row in incoming) {
            val id = row["id"] ?: ""
            if (id.isNotEmpty() && have.contains(id)) continue
            // An empty id is filled in on the incoming map itself. The suffix n keeps ids apart
            // when several are made in the same millisecond.
            if (id.isEmpty()) row["id"] = "c" + Clock.System.now().toEpochMilliseconds() + "_" + n
            have.add(row["id"] ?: ""); a.add(row); n++
        }
        // The list is saved only when something was added. Rows without t sort first.
        if (n > 0) save(a.sortedBy { it["t"] ?: "" })
        return n
    }

    /** 规则并集——同 id 保留本机。 */
    fun mergeRules(incoming: List<MutableMap<String, String>>): Int {
        val a = loadRules(); val have = a.mapTo(mutableSetOf()) { it["id"] ?: "" }
        var n = 0
        for (row in incoming) {
            val id = row["id"] ?: ""
            if (id.isNotEmpty() && have.contains(id)) continue
            if (id.isEmpty()) row["id"] = "r" + Clock.System.now().toEpochMilliseconds() + "_" + n
            have.add(row["id"] ?: ""); a.add(row); n++
        }
        // Same as mergeCases, but rules are ordered by their at stamp.
        if (n > 0) saveRules(a.sortedBy { it["at"] ?: "" })
        return n
    }

    fun clearRules() { saveRules(emptyList()) }
}
