/*
 * Casts a three-step divination from the clock, from reported numbers, or from a Gregorian date
 * turned into a lunar date, then judges the result. Every cast path yields three step counts and
 * an hour index zi, which finish walks through six palaces with advance; callers then fill mode
 * and src by copy. bodyUse and relTo rank element pairs through SHENG and KE, while xiangOf and
 * xiangTransform build trigram names from joined yin-yang marks. buildContext bundles a cast with
 * its category and judgments, and selfCheck compares fixed casts with CAST_CASES by position.
 */
package com.torsatra.k.judge

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlin.math.abs

/* ---------- 起卦 / 体用 / 卦象 / 上下文 ---------- */

/** 五行对应的宫 */
private val WX_GONG: Map<String, List<String>> = mapOf(
    "木" to listOf("大安"),
    "火" to listOf("速喜"),
    "土" to listOf("留连", "空亡"),
    "金" to listOf("赤口"),
    "水" to listOf("小吉"),
)

/**
 * Each element maps to the one it generates; every element is a key once and a value once.
 */
val SHENG: Map<String, String> = mapOf("木" to "火", "火" to "土", "土" to "金", "金" to "水", "水" to "木")
/**
 * Each element maps to the one it restrains, again one-to-one.
 */
val KE: Map<String, String> = mapOf("木" to "土", "火" to "金", "土" to "水", "金" to "木", "水" to "火")

/**
 * Counting starts on the current palace, so steps = 1 stays put; e.g. gi = 4, steps = 5 gives 8 %
 * 6 = 2.
 */
fun advance(gi: Int, steps: Int): Int = (gi + steps - 1) % 6

/** 按时分取数（0 按 10 取），zi 为时辰序号 1..12（子..亥） */
fun clockNums(dt: LocalDateTime): ClockNums {
    val h = dt.hour
    val m = dt.minute
    // raw keeps zeros for display; e.g. 12:30 gives raw [12,3,0] and nums [12,3,10].
    val raw = listOf(h, m / 10, m % 10)
    val nums = raw.map { if (it == 0) 10 else it }
    // Hours 23 and 0 both give 1; hour 12 gives 13/2 = 6, plus 1 = 7.
    val zi = ((((h + 1) / 2) % 12) + 1)
    return ClockNums(h, m, raw, nums, zi)
}

/**
 * Missing, blank or non-numeric entries become 0 and then 10; negatives lose their sign, and the
 * result always has three values.
 */
fun normalizeNums(vals: List<String>): List<Int> =
    (0..2).map { i ->
        val n = vals.getOrNull(i)?.trim()?.toIntOrNull()?.let { abs(it) } ?: 0
        if (n == 0) 10 else n
    }

/**
 * Whitespace-only entries count as filled here but normalize to 10.
 */
fun numsFilled(vals: List<String>): Boolean =
    (0..2).all { i -> val v = vals.getOrNull(i); v != null && v != "" }

/**
 * Each palace counts on from the previous landing, the first from 0; steps [12,3,10] give 5, then
 * 1, then 4. Needs at least three steps and zi in 1..12.
 */
private fun finish(steps: List<Int>, zi: Int): Cast {
    val g0 = advance(0, steps[0])
    val g1 = advance(g0, steps[1])
    val g2 = advance(g1, steps[2])
    val g = listOf(g0, g1, g2)
    return Cast(steps.toList(), zi, g, g.map { GONG[it] }, ZHI[zi - 1], "", "")
}

private fun mm2(mm: Int): String = if (mm < 10) "0$mm" else "$mm"

fun castByClock(dt: LocalDateTime, manualNums: List<String>? = null, ziOverride: Int? = null): Cast {
    val nums = clockNums(dt)
    // Manual numbers win only when all three are filled; a partial entry falls back to the clock.
    val manual = manualNums != null && numsFilled(manualNums)
    val steps = if (manual) normalizeNums(manualNums) else nums.nums
    // An override changes only the hour branch, not the steps.
    val zi = ziOverride ?: nums.zi
    return finish(steps, zi).copy(
        mode = if (manual) "clock-manual" else "clock-auto",
        src = if (manual) "时间取数·手改 ${steps.joinToString(" / ")}，${ZHI[zi - 1]}时"
              else "时间取数 ${nums.hh}:${mm2(nums.mm)} ⇒ ${steps.joinToString(" / ")}，${ZHI[zi - 1]}时",
        clock = nums,
    )
}

fun castByNums(rawNums: List<String>, zi: Int? = null, dt: LocalDateTime): Cast {
    val steps = normalizeNums(rawNums)
    val zix = zi ?: (((dt.hour + 1) / 2) % 12 + 1)
    val cast = finish(steps, zix)
    // Rebuilds the entries as typed, after abs; "0","2","3" gives "0,2,3" against steps "10,2,3",
    // so the zero note is added.
    val entered = (0..2).joinToString(",") { i -> abs(rawNums.getOrNull(i)?.trim()?.toIntOrNull() ?: 0).toString() }
    val zero = if (steps.joinToString(",") != entered) "（0 按 10 取）" else ""
    return cast.copy(
        mode = "num",
        src = "报数 ${rawNums.getOrNull(0)} / ${rawNums.getOrNull(1)} / ${rawNums.getOrNull(2)}$zero，${ZHI[zix - 1]}时",
    )
}

/**
 * Expects "Y-M-D"; a malformed string or an impossible date throws, while a year outside LUNAR
 * yields null.
 */
fun castByDate(dateStr: String, zi: Int? = null, dt: LocalDateTime): Cast? {
    val parts = dateStr.split("-")
    val ld = lunarOf(parts[0].toInt(), parts[1].toInt(), parts[2].toInt()) ?: return null
    val zix = zi ?: (((dt.hour + 1) / 2) % 12 + 1)
    // The hour index serves both as the third step and as zi.
    val cast = finish(listOf(ld.m, ld.d, zix), zix)
    val leapTag = if (ld.leap == 1) "闰" else ""
    return cast.copy(
        mode = "date",
        src = "公历 $dateStr ⇒ 农历 ${ld.y} 年$leapTag${ld.m} 月${ld.d} 日，${ZHI[zix - 1]}时",
        lunar = ld,
    )
}

/* ---------- 公历 → 农历 ---------- */

private fun dayNum(y: Int, m: Int, d: Int): Int = LocalDate(y, m, d).toEpochDays()

/** ny 形如 "MM-DD"：该农历年正月初一对应的公历月日 */
private fun newYearDayNum(year: Int, ny: String): Int =
    dayNum(year, ny.substring(0, 2).toInt(), ny.substring(3).toInt())

fun lunarOf(y: Int, m: Int, d: Int): LunarDate? {
    val dn = dayNum(y, m, d)
    var year = y
    var ly = LUNAR[year] ?: return null
    var start = newYearDayNum(year, ly.ny)
    // 早于当年正月初一则属上一农历年
    if (dn < start) {
        year--
        ly = LUNAR[year] ?: return null
        start = newYearDayNum(year, ly.ny)
    }
    val offset = dn - start
    // Still negative means the date precedes the earlier year's new year too.
    if (offset < 0) return null
    // 月序编码：月份 * 2，闰月再 + 1
    val months = mutableListOf<Int>()
    // A leap month follows its base month, so ly.days must hold 12 entries, or 13 with a leap.
    for (i in 1..12) {
        months.add(i * 2)
        if (ly.leap == i) months.add(i * 2 + 1)
    }
    var idx = 0
    var acc = 0
    // Subtracts month lengths until the offset falls inside one; with days[0] = 30, days[1] = 29,
    // offset 35 ends at idx 1, day 35 - 30 + 1 = 6.
    while (idx < months.size && offset >= ly.days[idx] + acc) {
        acc += ly.days[idx]
        idx++
    }
    // Offsets past the year's last month give null.
    if (idx >= months.size) return null
    return LunarDate(year, months[idx] / 2, offset - acc + 1, months[idx] % 2)
}

/** 体用五行生克判吉凶 */
fun bodyUse(g3: String, zi: Int): BodyUse {
    // Tests run in a fixed order; among five elements in these two cycles, two distinct ones stand
    // in exactly one of the four remaining relations, so the last return covers what is left.
    val wxB = G[g3]!!.wx
    val wxU = ZWX[zi - 1]
    if (wxB == wxU) {
        val diffYy = GYY[g3] != ZYY[zi - 1]      // 阴阳不同=比助（吉），同=比劫（凶）
        return BodyUse(
            if (diffYy) "比助" else "比劫",
            if (diffYy) "吉" else "凶",
            if (diffYy) "比助——朋友、有帮助" else "比劫——竞争、小人、阻碍",
            "体（${g3}·$wxB·${GYY[g3]}）与用（${ZHI[zi-1]}时·$wxU·${ZYY[zi-1]}）五行相同，再看阴阳：${if (diffYy) "阴阳不同 ⇒ 比助（助我）" else "阴阳相同 ⇒ 比劫（克我）"}",
        )
    }
    if (SHENG[wxU] == wxB) {
        return BodyUse("用生体", "大吉", "有贵人、有帮助、有好的转机", "用（$wxU）生体（$wxB）")
    }
    if (KE[wxB] == wxU) {
        return BodyUse("体克用", "小吉", "克出为收入；主动努力可得", "体（$wxB）克用（$wxU）")
    }
    if (SHENG[wxB] == wxU) {
        return BodyUse("体生用", "小凶", "泄、消耗、付出多；也可视为投资", "体（$wxB）生用（$wxU）")
    }
    return BodyUse("用克体", "大凶", "受阻、有压力；克亦有考察、改造、占有之意，遂非俱凶", "用（$wxU）克体（$wxB）")
}

/* ---------- 要素关系（同/生/克/泄） ---------- */

fun relTo(g: String, g3: String): String {
    // Same order as bodyUse; the fall-through is the case where g3's element restrains g's.
    val a = G[g]!!.wx; val b = G[g3]!!.wx
    if (a == b) return "比肩（同五行）——平顺，多以利看"
    if (SHENG[a] == b) return "生落宫 —— 助"
    if (KE[a] == b) return "克落宫 —— 不利"
    if (SHENG[b] == a) return "落宫生之 —— 泄（耗）"
    return "落宫克之 —— 被落宫所制"
}

/** 卦象查询（由 g1/g2/g3 阴阳合成卦名+卦象） */
fun xiangOf(g1: String, g2: String, g3: String): Xiang {
    val yy = GYY[g1] + GYY[g2] + GYY[g3]
    val gua = YAO[yy] ?: "—"
    // An unknown yin-yang string gives "—" and an empty image.
    val xiang = if (gua != "—") GUA_XIANG[gua] ?: "" else ""
    return Xiang(yy, gua, xiang)
}

/** 按宫序取卦：阴阳优先取 XIANG_YY，其次取宫的阴阳 */
fun xiangOfXiang(seq: List<String>): Xiang {
    // Palaces missing from both maps contribute nothing, shortening the string so YAO finds no
    // match.
    val yy = seq.joinToString("") { XIANG_YY[it] ?: GYY[it] ?: "" }
    val gua = YAO[yy] ?: "—"
    val xiang = if (gua != "—") GUA_XIANG[gua] ?: "" else ""
    return Xiang(yy, gua, xiang)
}

fun panGua(pan: SanPan, g: List<String>): Xiang = xiangOfXiang(pan.ord.map { g[it] })

/* ---------- 卦五行 / 宫卦生克 ---------- */

/** 去掉括号注释后的五行 */
fun normWx(w: String): String = w.replace("[（(][^）)]*[）)]".toRegex(), "").trim()

/** 宫五行与卦五行的生克关系 */
fun relOfWx(gongWx: String, guaWx: String): String {
    val a = normWx(gongWx); val b = normWx(guaWx)
    if (a.isEmpty() || b.isEmpty()) return ""
    if (KE[a] == b) return "宫克卦"
    if (SHENG[a] == b) return "宫生卦"
    if (SHENG[b] == a) return "卦生宫"
    if (KE[b] == a) return "卦克宫"
    // Reached for equal elements, or when either is not a key of SHENG or KE.
    return "同"
}

/**
 * Only 宫克卦 and 卦生宫 move a palace; the reverse SHENG search is unique because SHENG is one-to-one.
 */
fun nextWxOf(wx: String, rel: String): String {
    val a = normWx(wx)
    return when (rel) {
        "宫克卦" -> KE[a] ?: ""
        "卦生宫" -> SHENG.entries.find { it.value == a }?.key ?: ""
        else -> ""
    }
}

/** 逐盘取卦，按中宫五行与卦五行的关系推出各宫的变宫 */
fun xiangTransform(g: List<String>): List<PanStep> =
    SanPan.entries.map { pan ->
        val seq = pan.ord.map { g[it] }
        val xiang = xiangOfXiang(seq)
        // The middle palace of the pan order supplies the palace element.
        val mid = seq[1]
        val gongWx = G[mid]?.wx ?: ""
        val guaWx = GUA_WX[xiang.gua] ?: ""
        val rel = relOfWx(gongWx, guaWx)
        val next = seq.map { WX_GONG[nextWxOf(G[it]?.wx ?: "", rel)] ?: emptyList() }
        // 每宫都只有一个变宫时才给出变宫序列
        val nextSeq = if (next.all { it.size == 1 }) next.map { it[0] } else null
        PanStep(pan.cn, seq, xiang.yy, xiang.gua, guaWx, mid, gongWx, rel, next, nextSeq)
    }

fun buildContext(q: String, bg: String, catKey: String, cast: Cast): Context {
    // Unknown keys fall back to general.
    val cat = CATS[catKey] ?: CATS["general"]!!
    val xiang = xiangOf(cast.g[0], cast.g[1], cast.g[2])
    return Context(q, bg, catKey, cast.zi, cast.g[0], cast.g[1], cast.g[2], cast.src, cat,
        xiang.yy, xiang.gua, xiang.xiang, bodyUse(cast.g[2], cast.zi))
}

/** 按关键词猜问卜门类（命中最多者胜，无命中→general） */
fun autoCat(q: String): String {
    // Strict > keeps the earlier category on ties; each keyword counts once however often it
    // recurs.
    var best = "general"; var score = 0
    CATS.forEach { (key, v) ->
        if (key == "general" || v.kw.isEmpty()) return@forEach
        val s = v.kw.count { q.contains(it) }
        if (s > score) { score = s; best = key }
    }
    return if (score > 0) best else "general"
}

/* ---------- 自检 ---------- */
fun selfCheck(): String {
    val mid = LocalDateTime(2026, 10, 28, 12, 30)
    // Hour 0 and minute 5 give raw [0,0,5], turned into steps [10,10,5] with zi 1.
    val mid0 = LocalDateTime(2026, 10, 28, 0, 5)
    val late = LocalDateTime(2026, 10, 28, 21, 10)
    val r = listOf(
        summary(castByClock(mid)),                              // 时钟取数
        summary(castByClock(mid0)),                             // 0 点取数
        summary(castByClock(late, listOf("3", "7", "10"))),     // 手改取数
        summary(castByNums(listOf("1", "2", "3"), 5, mid)),     // 手动报数
        summary(castByNums(listOf("0", "0", "0"), 7, mid)),     // 全 0 报数
        summary(castByDate("2026-10-28", 9, mid)!!),            // 公历→农历
        summary(castByDate("2027-01-01", 1, mid)!!),            // 公历→农历
    )
    // Results pair with CAST_CASES by index, so both lists must keep the same order and length.
    val fails = CAST_CASES.mapIndexedNotNull { i, c -> if (r[i] != c.expect) "${c.name}: 期望 ${c.expect} / 实得 ${r[i]}" else null }
    return if (fails.isEmpty()) "PASS ${CAST_CASES.size}/${CAST_CASES.size}" else "FAIL\n" + fails.joinToString("\n")
}

/**
 * src is left out, so label wording changes do not affect the self check.
 */
private fun summary(c: Cast) = "${c.g.joinToString("/")}|${c.steps.joinToString(",")}|${c.zi}|${c.ziName}|${c.mode}"
