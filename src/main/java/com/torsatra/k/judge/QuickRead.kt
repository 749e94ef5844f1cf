/*
 * Turns a three-position result (L1, L2, L3, each a key of G) and the question text into a short
 * answer paragraph whose first line is a bolded verdict. quickRead settles the category, fills in
 * defaults, decides whether it is night and gets question flags from parseAsk. It then hands off
 * to exactly one qrHandle* function, picked by the first condition that matches. The handlers
 * combine the read-only tables below, keyed by palace name, with category text from CATS cleaned
 * by qrCleanLuo and a cause-and-course sentence from qrBuildFlow, which qrRelToLuo drives.
 * quickSelfCheck runs QUICK_CASES through quickRead and checks the output's shape.
 */
package com.torsatra.k.judge

import kotlinx.datetime.LocalDateTime

/**
 * The membership test for "auspicious" used by every handler except qrHandlePreg, which uses its
 * own split. The other three keys (留连, 赤口, 空亡) count as unfavourable.
 */
private val QR_AUSPICIOUS = setOf("大安", "速喜", "小吉")

/**
 * Holds the shortcoming phrase that qrBadClause adds for a palace in an unfavourable flow. Each of
 * the six keys has an entry; a missing key becomes an empty string there.
 */
private val QR_DEFECT_TRAIT = mapOf(
    "大安" to "求稳观望偏过、主动推进不足",
    "留连" to "拖延纠缠太久、决断推进不足",
    "速喜" to "起势急躁偏冲、后续沉稳不足",
    "赤口" to "口舌摩擦或条件卡扣太过",
    "小吉" to "枝节走动偏散、聚焦抓手不足",
    "空亡" to "实在条件悬虚、落地把握不足"
)

/**
 * Holds a short state word per palace. qrGoodClause uses it in its clauses, and qrBuildFlow uses
 * it for the favourable-start exception on its bad path.
 */
private val QR_POS_STATE = mapOf(
    "大安" to "稳守原步",
    "留连" to "拖延反复",
    "速喜" to "起势快热",
    "赤口" to "摩擦较劲",
    "小吉" to "循序走动",
    "空亡" to "条件悬虚"
)

/**
 * Place descriptions for lost items. L1 supplies the starting spot and L2 the later spot in every
 * lost-item answer.
 */
private val QR_LOST_PLACE_SENSE = mapOf(
    "大安" to "稳当台面或常待原处（正东）",
    "留连" to "拐角、夹缝或抽屉袋底（东南偏角）",
    "速喜" to "明亮显眼或暖源人多处（正南）",
    "赤口" to "金属边角、门道窗台或经手交涉处（正西）",
    "小吉" to "走动途中、近水或饮食往来处（正北）",
    "空亡" to "包袋深层、盒内或视野盲区"
)

/**
 * Holds the item's present condition, keyed by the final palace L3, for the lost-item "where" and
 * "probably not lost" answers.
 */
private val QR_LOST_STATE = mapOf(
    "大安" to "物件静在原位未乱动",
    "留连" to "物品停搁在角落缝隙里未走远",
    "速喜" to "物品落在显眼亮处或曾被人看见",
    "赤口" to "物件眼下略带阻隔、一时没声响",
    "小吉" to "物品已被人移动或随走动带离开过",
    "空亡" to "物件眼下落在盲区暗隙里"
)

/**
 * Holds the direction used in the bold headline of a "where is it" lost question. It is keyed by
 * L2, not L3, so the middle palace sets the direction.
 */
private val QR_LOST_DIR_TITLE = mapOf(
    "大安" to "正东", "留连" to "东南偏角", "速喜" to "正南",
    "赤口" to "正西", "小吉" to "正北", "空亡" to "中暗隐蔽处"
)

/**
 * Used as the weather headline, as the fallback text when CATS has no weather entry for L3, and
 * inside the "will it clear up" answer.
 */
private val QR_WEATHER_HEAD = mapOf(
    "大安" to "多半转晴或阴晴相间",
    "留连" to "多云转阴，带雾或细雨",
    "速喜" to "天晴见太阳",
    "赤口" to "有急雨或大雨",
    "小吉" to "有雨",
    "空亡" to "阴天少日头"
)

/**
 * Holds air descriptions. In qrHandleWeather, L1 is read as the upper air and L2 as ground
 * conditions.
 */
private val QR_WEATHER_AIR = mapOf(
    "大安" to "云气稳而半晴半阴",
    "留连" to "水汽郁滞散得慢",
    "速喜" to "暖阳燥热易发散",
    "赤口" to "冷热急冲酿骤雨",
    "小吉" to "水汽流动偏足",
    "空亡" to "云天暗沉而不透实"
)

/**
 * Holds timing phrases appended by quickRead when the question asks "when" and names no fixed day,
 * keyed by L3.
 */
private val QR_YQ_POINT = mapOf(
    "大安" to "寅卯月日或春季",
    "留连" to "辰巳或丑辰未戌月日（并留意卯木克应之时）",
    "速喜" to "巳午月日或夏季",
    "赤口" to "申酉月日或秋季",
    "小吉" to "亥子月日或冬季",
    "空亡" to "丑寅冬春交接之时（前提先把条件落稳）"
)

/**
 * Words that must never appear in quick output; quickSelfCheck fails a case on the first one
 * found.
 */
private val QUICK_BAD_WORDS = listOf(
    "依据", "判据", "卦例", "原文说", "体用", "比助", "比劫", "妻财", "落宫所克",
    "行业属性", "材料", "本类", "未载", "宫性", "原文", "J-", "⛔"
)

/**
 * Returns only the first character of the entry's wx string. An unknown name or an empty wx gives
 * "", and qrRelToLuo then reports "none".
 */
private fun qrWxOf(name: String): String {
    val x = G[name]?.wx ?: return ""
    return if (x.isEmpty()) "" else x.substring(0, 1)
}

/**
 * Prefixes the jx label when it differs from the name, giving e.g. "小凶 · 留连". An unknown name or
 * an identical label returns just the name.
 */
private fun qrJxLabel(name: String): String {
    val g = G[name] ?: return name
    return if (g.jx != name) "${g.jx} · $name" else name
}

/**
 * Strips a leading verdict word and trailing punctuation so category text can sit mid-sentence.
 * For example, "小吉，但事可成。" becomes "事可成。" after the first replace and "事可成" after the second. Null
 * input becomes "".
 */
private fun qrCleanLuo(raw: String?): String {
    var t = (raw ?: "").trim()
    // The verdict word must be followed by one of the listed separators. A text starting "大吉。" or
    // "吉利" is left unchanged.
    t = t.replace(Regex("^(大吉|中吉|小吉|大凶|中凶|小凶|吉|凶)[，,；;：:]\\s*(但)?"), "")
    t = t.replace(Regex("[。；，]+$"), "")
    return t
}

/**
 * Classifies the link from fromName's element a to toName's element b. SHENG[a] == b gives
 * "gen_in", SHENG[b] == a gives "gen_out", KE[a] == b gives "ke_in" and KE[b] == a gives "ke_out".
 * Checks run in that order after "same", so the first match wins. A missing element on either side
 * gives "none".
 */
private fun qrRelToLuo(fromName: String, toName: String): String {
    val a = qrWxOf(fromName)
    val b = qrWxOf(toName)
    if (a.isEmpty() || b.isEmpty()) return "none"
    if (a == b) return "same"
    if (SHENG[a] == b) return "gen_in"
    if (SHENG[b] == a) return "gen_out"
    if (KE[a] == b) return "ke_in"
    if (KE[b] == a) return "ke_out"
    return "none"
}

/**
 * Builds one clause for an unfavourable flow. where is the position label, name is the palace
 * there and our is the final palace. The element letters in parentheses follow rel's direction,
 * e.g. for "gen_in" it prints "a生b" with a from name and b from our.
 */
private fun qrBadClause(where: String, name: String, our: String, rel: String, isMarriage: Boolean): String {
    val a = qrWxOf(name)
    val b = qrWxOf(our)
    // This marriage special case returns before rel is consulted, so a middle 空亡 always yields the
    // go-between wording. Only the "中间" call from qrBuildFlow can reach it.
    if (isMarriage && where == "中间" && name == "空亡") return "中间似隔着长辈传话或一重隔断，沟通未落到实处"
    val defect = QR_DEFECT_TRAIT[name] ?: ""
    return when (rel) {
        "gen_in" -> if (our == "赤口" || our == "空亡") "$where$name（${a}生$b）因$defect，反把事态推向$our"
        else "$where$name（${a}生$b）虽呈相生助力，但${where}仍显$defect"
        "ke_out" -> "虽有意主动去推动$where$name（${b}克$a），但$where$defect"
        "gen_out" -> "落点反去顺应配合$where$name（${b}生$a），重心偏到应付这一头，且$defect"
        "same" -> "$where${name}与${our}同属${b}气相牵，$defect"
        "ke_in" -> "$where$name（${a}克$b）制约着结果，$defect"
        else -> where + defect
    }
}

/**
 * Favourable counterpart of qrBadClause. It uses the palace's state word instead of its
 * shortcoming. A "none" relation falls back to "<where>呈<state>之象".
 */
private fun qrGoodClause(where: String, name: String, our: String, rel: String, isMarriage: Boolean): String {
    val a = qrWxOf(name)
    val b = qrWxOf(our)
    val state = QR_POS_STATE[name] ?: name
    if (isMarriage && where == "中间" && name == "空亡") return "中间虽似经转介或隔了一层（$name），大局仍归顺"
    return when (rel) {
        "gen_in" -> "$where$name（$state，${a}生$b）生入结果、带来助力"
        "ke_out" -> "$where${name}虽呈$state，落点${our}主动去克着推进（${b}克$a），主导权在己"
        "gen_out" -> "$where$name（$state）由落点顺势配合（${b}生$a）"
        "same" -> "$where${name}与${our}同属${b}气，步调相协"
        "ke_in" -> "$where$name（$state，${a}克$b）虽在条件上略有制约，结果仍守得住"
        else -> where + "呈" + state + "之象"
    }
}

/**
 * Produces the closing "cause → course → result" sentence: L1 is the start, L2 the middle and L3
 * the result. Both relations are measured toward L3. isBad picks between two wordings, and catKey
 * only matters through the marriage special case.
 */
private fun qrBuildFlow(L1: String, L2: String, L3: String, isBad: Boolean, catKey: String): String {
    val rel1 = qrRelToLuo(L1, L3)
    val rel2 = qrRelToLuo(L2, L3)
    val isMarriage = catKey == "marriage"
    if (isBad) {
        // When both earlier palaces are auspicious and both feed L3, the text says the earlier
        // palaces cannot overturn the result, instead of giving per-position clauses.
        if (rel1 == "gen_in" && rel2 == "gen_in"
            && L1 in QR_AUSPICIOUS && L2 in QR_AUSPICIOUS
        ) {
            return "前因$L1、经过${L2}在关系上虽皆呈生助之势，奈何前两宫改不了落宫定局，落到${L3}本身还是未齐。"
        }
        // A favourable-start clause replaces the bad clause only when L1 alone feeds L3 and is
        // auspicious. If L2 also feeds L3, the block above has already returned or the bad clause
        // is used.
        val head = if (rel1 == "gen_in" && rel2 != "gen_in" && L1 in QR_AUSPICIOUS) {
            val s = QR_POS_STATE[L1]
            val wx1 = qrWxOf(L1)
            val mwx = qrWxOf(L3)
            "起头$L1（$s，${wx1}生$mwx）本呈顺势条件"
        } else qrBadClause("起头", L1, L3, rel1, isMarriage)
        // Mirror of the head rule for the middle palace. It requires that L1 does not feed L3, so
        // at most one of head or trail takes this favourable form.
        val trail = if (rel2 == "gen_in" && rel1 != "gen_in" && L2 in QR_AUSPICIOUS) {
            val s = QR_POS_STATE[L2]
            val wx2 = qrWxOf(L2)
            val mwx = qrWxOf(L3)
            "中间${L2}（$s，${wx2}生$mwx）本有顺进条件"
        } else qrBadClause("中间", L2, L3, rel2, isMarriage)
        return "从三宫来由看，$head，$trail。"
    }
    val head = qrGoodClause("起头", L1, L3, rel1, isMarriage)
    val mid = qrGoodClause("中间", L2, L3, rel2, isMarriage)
    return "从前后来由看，$head；$mid，终究落在${L3}。"
}

/**
 * Turns the question into AskInfo flags by keyword regex. Several flags exclude others, so their
 * order matters. askQty blocks isPoint and isYN, isPoint and isDur block hasFixedTime, and the
 * open-question words block isYN. For example, "什么时候能考几分" sets isScore, so isPoint stays false.
 */
private fun parseAsk(q: String, catKey: String): AskInfo {
    val text = q.trim()
    // Lost questions split three ways: "where", "is it really lost", and everything else. "Where"
    // wins when both sets of words appear.
    val isLostWhere = catKey == "lost" && text.contains(Regex("在哪|哪儿|哪里|何处|丢哪|放哪|什么地方|什么位置"))
    val isLostYN = catKey == "lost" && !isLostWhere &&
        text.contains(Regex("是不是丢|有没有丢|丢没丢|是不是没了|还在不在|真的丢了|丢了吗|丢了没"))
    val isLostOther = catKey == "lost" && !isLostWhere && !isLostYN
    val isWeatherCat = catKey == "weather" ||
        text.contains(Regex("天气|下雨|下雪|晴|刮风|台风|暴雨|气温|冷不冷|热不热"))
    // The yes/no weather form needs a "will it" word or a trailing question particle, and no "how"
    // word. "明天会下雨吗" qualifies; "明天会下雨怎么样" does not.
    val isWeatherYN = isWeatherCat &&
        text.contains(Regex("会下|会不会下|下不下|能晴|会晴|吗$|嘛$|么$")) &&
        !text.contains(Regex("如何|怎样|怎么样"))

    val isScore = text.contains(Regex("多少分|考多少|考几分|几分|第几名|排第几|名次|排名"))
    val isMoneyNum = text.contains(Regex("多少钱|花多少|赔多少|赚多少|亏多少|值多少|几块钱|几万"))
    val isDur = text.contains(Regex("多久|多长时间|几天|几个月|几年|多少天|几周"))
    // 数量原义：岁数/个数/人数/次数/号数/点数等
    val isCount = text.contains(Regex("几岁|几个|多少个|几人|几个人|几次|几号|几点|几日"))
    // Any quantity flag sends quickRead to qrHandleQuantity, unless the category is lost or the
    // question is about weather.
    val askQty = isScore || isMoneyNum || isDur || isCount

    // "When" is only a point-in-time question if no quantity is asked. "几点到" matches isCount
    // first, so it is treated as a count.
    val isPoint = !askQty &&
        text.contains(Regex("什么时候|何时|哪天|哪日|几月|哪一年|哪年|几时"))
    // A named day such as 今天 counts as fixed only when the question is not itself asking when or
    // how long. quickRead skips the timing hint when this is true.
    val hasFixedTime = text.contains(
        Regex("今天|今日|明天|明日|后天|昨晚|今晚|这周|本月|今年|这次|这趟|当下|眼下")
    ) && !isPoint && !isDur

    val isPregSex = catKey == "preg" &&
        text.contains(Regex("男|女|性别|儿子|闺女|女儿|男孩|女孩"))
    val isSuit = text.contains(
        Regex("适不适合|合不适合|合适吗|匹配吗|配不配")
    )
    val isCome = text.contains(Regex("会来|还来|不会来|来找|来吗|回来|到不到|几时到"))
    val isBadConcern = text.contains(
        Regex("要紧|严重|危险|出事|流产|分手|离婚|被骗|亏|赔|输|坏了|后遗症|病变|有没有事|有没有问题|有没有风险|有事吗|麻烦吗")
    )
    val isOpenAsk = text.contains(Regex("怎么样|怎样|如何|什么心思|怎么看|为何|为什么|在哪|哪里|哪儿|多少|什么时候|多久|猜一个|射覆"))
    // "Yes/no" needs a yes/no marker and must not be a quantity, timing or open question. "这次能过吗"
    // is yes/no, but "这次考试怎么样" is not, because 怎么样 sets isOpenAsk.
    val isYN = !askQty && !isPoint && !isOpenAsk &&
        text.contains(Regex("吗|嘛|否|吧|好不好|行不行|能不能|会不会|是不是|有没有|可不可以|成不成|赢不赢|过不过|顺不顺|要紧|严重|危险|合不合|来不来"))

    return AskInfo(
        isLostWhere, isLostYN, isLostOther,
        isWeatherCat, isWeatherYN,
        askQty, isScore, isMoneyNum, isDur,
        isPoint, hasFixedTime, isPregSex, isSuit, isCome, isBadConcern, isYN
    )
}

/**
 * Answers lost-item questions in three modes from AskInfo: "where" (direction and path), "is it
 * lost" (a verdict from L3 and the middle relation), or a general finding outlook.
 */
private fun qrHandleLost(ask: AskInfo, L1: String, L2: String, L3: String): String {
    val rel1 = qrRelToLuo(L1, L3)
    val rel2 = qrRelToLuo(L2, L3)
    // Uses the middle palace's link to L3 to decide whether the item stays near home. "gen_in",
    // "ke_out" and "same" count as near; everything else, including "none", counts as far.
    val nearHint = if (rel2 in listOf("gen_in", "ke_out", "same"))
        "多半还在家里或熟悉的近处范围，找起来相对顺手"
    else
        "多半带出了外头或落在隐蔽偏处，翻找会更费周折"

    // The headline direction comes from L2. The body then walks from the L1 place to the L2 place
    // and describes the item's present state from L3.
    if (ask.isLostWhere) {
        val dir = QR_LOST_DIR_TITLE[L2] ?: L2
        return buildString {
            append("**多在").append(dir).append("一带、偏").append(L2).append("之处**\n\n")
            append(QR_LOST_STATE[L3]).append("。起初多半掉在").append(QR_LOST_PLACE_SENSE[L1])
            append("，随后转向").append(QR_LOST_PLACE_SENSE[L2]).append("，")
            append(nearHint).append("。")
        }
    }

    // Verdicts are checked in order: still in place, then moved but recoverable, then likely
    // recoverable, then lost. The first branch needs L3 to be 大安 or 留连 and the middle link to be
    // supportive.
    if (ask.isLostYN) {
        if ((L3 == "大安" || L3 == "留连") &&
            (rel2 == "gen_in" || rel2 == "same" || rel2 == "ke_out")
        ) {
            return "**多半还没真丢，仍在原处附近**（$L3）\n\n" +
                "起初在${QR_LOST_PLACE_SENSE[L1]}，中间落到${QR_LOST_PLACE_SENSE[L2]}，目前呈静滞未散之象。" +
                "先别当成丢没了，回刚才待过的边角和手边收纳处细摸即有。"
        }
        // trailGood never changes the result here, because the condition below already fails
        // whenever bad is true.
        val bad = (L3 == "赤口" || L3 == "空亡")
        val trailGood = (rel2 == "gen_out" || rel2 == "ke_in" || (rel2 == "gen_in" && L3 == "空亡"))
        // Reached only when L3 is neither 赤口 nor 空亡. A "ke_in" or "gen_out" relation on either
        // side then means the item has been moved; otherwise recovery is likely.
        if (!(bad && trailGood) && !bad) {
            if (rel1 == "ke_in" || rel2 == "ke_in" || rel1 == "gen_out" || rel2 == "gen_out") {
                return "**未必丢透，但已被挪动、快找才保得住**（$L3）\n\n" +
                    "先落于${QR_LOST_PLACE_SENSE[L1]}，后转往${QR_LOST_PLACE_SENSE[L2]}（过程与物件呈克抑或外移之势）。" +
                    "眼下快去沿途翻找打听还有望追回，久拖就易真失。"
            }
            return "**暂不算丢透，找回把握较大**（$L3）\n\n" +
                "起初在${QR_LOST_PLACE_SENSE[L1]}，后转往${QR_LOST_PLACE_SENSE[L2]}，" + QR_LOST_STATE[L3] + "，$nearHint。"
        }
        // The lost verdict is reached for L3 = 赤口 or 空亡, and for 大安 or 留连 whose middle link is not
        // supportive. The drift phrase only singles out 空亡.
        val drift = if (L3 == "空亡") "踪迹偏虚、大概率真落失或滑入盲区" else "中间带阻隔或被人动移、一时难见回应"
        return "**倾向已经落失，不在手边原处**（$L3）\n\n" +
            "从${QR_LOST_PLACE_SENSE[L1]}经${QR_LOST_PLACE_SENSE[L2]}落到${L3}，" + drift +
            "。不过随身袋包夹层和刚经手的显眼处仍值一翻，翻不到便是丢在外了。"
    }

    // This is the default mode for lost questions that are neither "where" nor "is it lost". The
    // headline is graded by L3, and 小吉 and 留连 get softened variants.
    val auspicious = L3 in QR_AUSPICIOUS
    val headLine: String
    val summary: String
    if (auspicious) {
        headLine = if (L3 == "小吉")
            "**有望找回，但要费些工夫**（小吉）"
        else
            "**有望找回**（${qrJxLabel(L3)}）"
    } else {
        if (L3 == "留连") {
            headLine = "**眼下难立刻见到，尚可再寻**（小凶 · 留连）"
        } else {
            headLine = "**找回难度偏大，多半寻不见**（${qrJxLabel(L3)}）"
        }
    }
    // Category text from CATS is preferred. G's xing text is the fallback when the lost category
    // or the L3 entry is absent.
    val luoRaw = CATS["lost"]?.luo?.get(L3) ?: G[L3]?.xing
    val luoText = qrCleanLuo(luoRaw)
    if (auspicious) {
        summary = "起初掉在${QR_LOST_PLACE_SENSE[L1]}，经过轨迹往${QR_LOST_PLACE_SENSE[L2]}，$nearHint。"
    } else {
        // For an unfavourable L3, a middle palace that feeds or matches L3 still suggests
        // searching nearby.
        val trace = if (rel2 == "gen_in" || rel2 == "same")
            "好在内里活动轨迹未彻底散远，抓紧在近处细问细找"
        else
            "活动轨迹拉远或过程卡隔偏多，寻回希望低"
        summary = "起头在${QR_LOST_PLACE_SENSE[L1]}、途经${QR_LOST_PLACE_SENSE[L2]}；$trace。"
    }
    return buildString {
        append(headLine).append("\n\n")
        append(luoText).append("。").append(summary)
    }
}

/**
 * Gives a readable element relation between two palaces using the display names nameA and nameB.
 * It applies the same SHENG/KE checks as qrRelToLuo in the same order, and returns "" when none
 * match.
 */
private fun qrWeatherRel(gA: String, gB: String, nameA: String, nameB: String): String {
    val a = qrWxOf(gA)
    val b = qrWxOf(gB)
    return when {
        a == b -> "${nameA}与${nameB}同属${b}气相协"
        SHENG[a] == b -> "${nameA}（$a）生起${nameB}（$b）"
        SHENG[b] == a -> "${nameB}（$b）生往${nameA}（$a）而发散"
        KE[a] == b -> "${nameA}（$a）制约${nameB}（$b）"
        KE[b] == a -> "${nameB}（$b）与${nameA}（$a）相克抵触"
        else -> ""
    }
}

/**
 * Weather answers. L1 stands for upper air, L2 for ground conditions and L3 for the outcome. Both
 * relations are folded into airLine, which every branch appends.
 */
private fun qrHandleWeather(ask: AskInfo, q: String, L1: String, L2: String, L3: String): String {
    // Prefers the weather category's own text and falls back to QR_WEATHER_HEAD for L3.
    val luoRaw = CATS["weather"]?.luo?.get(L3) ?: QR_WEATHER_HEAD[L3]
    val luoText = qrCleanLuo(luoRaw)
    val rel1 = qrWeatherRel(L1, L3, "先天气", "落象")
    val rel2 = qrWeatherRel(L2, L3, "地面条件", "落象")
    val airLine = "先天气象${QR_WEATHER_AIR[L1]}，地面温湿${QR_WEATHER_AIR[L2]}（$rel1，$rel2）"

    // A yes/no question that mentions rain, snow, hail or thunder gets a rain verdict per L3.
    // Other yes/no questions get a clear-or-not verdict.
    if (ask.isWeatherYN) {
        val rainAsk = q.contains(Regex("雨|雪|冰雹|雷"))
        if (rainAsk) {
            return when (L3) {
                "大安" -> "**不易下成雨，多半阴晴转稳**（大安）\n\n云气偏稳或雨止转晴，难见明显降水。$airLine。"
                "小吉" -> "**会有雨，雨势较为平缓**（小吉）\n\n主有雨落下但多不暴烈，外出带伞即安。$airLine。"
                "留连" -> "**多半阴湿带细雨或薄雾（寒天夹雪）**（留连）\n\n湿云滞住难散，易飘毛毛雨或湿冷小雪，注意防滑添衣。$airLine。"
                "赤口" -> "**会下，且雨势偏急偏大**（赤口）\n\n正主急雨大雨（春夏防雷、天寒防杂雹），既会降雨，对出行办事也添阻滞。$airLine。"
                "速喜" -> "**多半不会下，天晴见太阳**（速喜）\n\n晴明见日，雨气聚不起来。$airLine。"
                else -> "**多半只是阴天，真下大雨的可能不高**（空亡）\n\n天色阴沉少太阳，湿气散虚难成实雨；只是天闷略扫兴。$airLine。"
            }
        }
        // Only 速喜 and 大安 read as clearing up. Every other L3 gives the "no real clear day"
        // heading.
        val posWord = if (L3 == "速喜" || L3 == "大安") "**会放晴**" else "**难见大晴天**"
        return "$posWord（${QR_WEATHER_HEAD[L3]} · ${L3}）\n\n$airLine，终化为$luoText。"
    }

    // Open weather questions get the L3 headline, then airLine, then the cleaned category text.
    val headSaid = QR_WEATHER_HEAD[L3].toString()
    return "**$headSaid**（$L3）\n\n$airLine，最终化为$luoText。"
}

/**
 * Answers "how many / how much / how long" questions. The number shown is g.san, with g.hidden as
 * a secondary number in some score texts. The branches are tried in order: score, money, duration,
 * then generic count. Each appends the same headFlow.
 */
private fun qrHandleQuantity(ask: AskInfo, L1: String, L2: String, L3: String, catKey: String, isNight: Boolean): String {
    // The !! cannot fail when called from quickRead, because quickRead returns early unless L3 is
    // in G.
    val g = G[L3]!!
    val san = g.san
    val hidden = g.hidden
    val auspicious = L3 in QR_AUSPICIOUS
    // The flow is marked bad whenever L3 is outside QR_AUSPICIOUS, matching each branch's
    // headline.
    val headFlow = qrBuildFlow(L1, L2, L3, !auspicious, catKey)

    if (ask.isScore) {
        val tip = when (L3) {
            "大安" -> "发挥稳妥能过线，分数多看 $hidden 字头或带 $san 尾数"
            "小吉" -> "可望顺过但不算拔尖，数取 $san 或 $hidden 字尾附近"
            "留连" -> "成绩在及格线上下晃荡，数看 $san（或隐数 $hidden 附近）"
            "赤口" -> "分数吃紧防失误过不了线，数落 $san"
            "速喜" -> "发挥敏快、通过把握大，分数可看 $san 或 $hidden 字头"
            else -> "容易落空失分、难达预期，数参考 $san"
        }
        val head = if (auspicious) {
            buildString {
                append("**过关可期，数看 ").append(san).append("（隐数 ").append(hidden).append("）**")
            }
        } else {
            buildString { append("**分数偏悬，数看 ").append(san).append("**") }
        }
        return head + "\n\n先论吉凶趋势：" + tip + "。" + headFlow
    }

    if (ask.isMoneyNum) {
        val tip = when (L3) {
            "大安" -> "账面平稳、花用守规矩不过格"
            "小吉" -> "整体可控、零碎走动开销不断"
            "留连" -> "账款偏慢或花在拖延细项上"
            "赤口" -> "须防账目拉扯或额外破费一笔"
            "速喜" -> "来去都快，花得爽快也散得快"
            else -> "账目容易落空打水漂，恐不抵预期"
        }
        val head = if (auspicious) "**花销尚算可控，数落 " else "**这笔账偏卡顿破费，数落 "
        return head + san + "**\n\n先看事体：" + tip + "。" + headFlow +
            "数额按实际体量对应 $san（十、百、千等）来估。"
    }

    if (ask.isDur) {
        // 空亡 has its own duration answer, because no firm period is given. san only appears as a
        // late-stage reference.
        if (L3 == "空亡") {
            return "**一时难定准期，事恐有落空之虞**（${qrJxLabel(L3)}）\n\n" +
                "目前条件悬虚、未见实着，先补缺口再谈日程。" + headFlow +
                "若勉强推进，期数只作后段参考（$san）。"
        }
        val tip = when (L3) {
            "大安" -> "进展稳而偏慢，可按 $san 计期"
            "留连" -> "战线容易拖长反复，期数参考 $san" + if (isNight) "（夜占仍有改动余量）" else ""
            "赤口" -> "中间易卡顿争执，理顺后再看 $san 为期"
            "速喜" -> "转折快、很快见分晓，宜偏近取 $san 计期"
            else -> "渐进见效不猛，期数按 $san 往后顺推"
        }
        val head = if (auspicious) buildString {
            append("**约在 ").append(san).append(" 的周期里见着落**（")
            append(qrJxLabel(L3))
        } else buildString {
            append("**周期偏拖带波折，数参考 ").append(san)
            append("**（").append(qrJxLabel(L3))
        }
        return head + "）\n\n" + tip + "。" + headFlow
    }

    // Generic count questions (ages, people, times) use the category's text for L3, with G's xing
    // as the fallback.
    val luoRaw = (CATS[catKey]?.luo?.get(L3)) ?: g.xing
    val luoText = qrCleanLuo(luoRaw)
    val jxLabel = qrJxLabel(L3)
    val head = if (auspicious) {
        buildString { append("**顺向可期，数看 ").append(san).append("**（").append(jxLabel).append("）") }
    } else {
        buildString { append("**偏滞或带波折，数看 ").append(san).append("**（").append(jxLabel).append("）") }
    }
    return head + "\n\n先定事势：" + luoText + "。" + headFlow + "数字可自 " + san + " 中顺实情取用。"
}

/**
 * Reads L1 as the facing direction, L2 as the seat and L3 as the point where qi enters. The body
 * is the L3 gate text, then the relation lines, then advice chosen by whether L3 is auspicious.
 */
private fun qrHandleFengshui(L1: String, L2: String, L3: String): String {
    val isBad = L3 !in QR_AUSPICIOUS
    val head = when (L3) {
        "大安" -> "**宅气安稳平和**（大吉 · 大安）"
        "小吉" -> "**宅气活泛，需防聚财不厚**（小吉）"
        "留连" -> "**宅气滞闷难舒**（小凶 · 留连）"
        "赤口" -> "**宅气偏冲，不够聚气安稳**（中凶 · 赤口）"
        "速喜" -> "**采光通透，但气场偏燥**（中吉 · 速喜）"
        else -> "**气口偏虚，易散不聚**（大凶 · 空亡）"
    }
    var gate = when (L3) {
        "大安" -> "门路入气稳顺、家里少无谓风波，只是偏静乏活气"
        "小吉" -> "宅气带着活泛走动之势、旁助尚可，只是水气溜走快，留财不厚、人偏常往外走"
        "留连" -> "入气处略显堵滞、拐角易憋闷潮沉，住久人易心累拖沓"
        "赤口" -> "门路入气带有硬冲之象，外口易见尖角、噪声或路冲，家里亦防口舌损耗"
        "速喜" -> "门庭明朗、采光暖气足，唯火气偏燥，平时言行忌急躁"
        else -> "入气散虚、门户容易漏气难聚财安神，内里少踏实依靠感"
    }
    val door = qrRelToLuo(L1, L3)
    val seat = qrRelToLuo(L2, L3)
    // The relation lines are joined with "，", so they form one sentence. A "none" relation adds no
    // line.
    val lines = mutableListOf("以${L1}为向、${L2}为坐底、${L3}为入气位")
    // The same-palace note is extra. The relation checks below still run.
    if (L1 == L2) lines.add("向与坐底同宫端正")
    when (door) {
        "gen_in" -> lines.add("朝向生入气位、外气明光顺进")
        "ke_out" -> lines.add("向与入气相克、家里易有口角不和")
        "gen_out" -> lines.add("入气生往朝向（气往门外走，不易聚财留气）")
        "same" -> lines.add("向与入气同气相顺")
        "ke_in" -> lines.add("向与入气相克、家里易有口角不和")
    }
    when (seat) {
        "gen_in" -> lines.add("坐底生入气、屋基与门户相顺")
        "ke_out" -> lines.add("入气克坐底、日常略需打理整顺")
        "gen_out" -> lines.add("入气生往坐底、气往宅底流散")
        "same" -> lines.add("坐底与门气同气相协")
        "ke_in" -> lines.add("坐底克入气、宅居条件略呈制约之态")
    }
    // The advice starts with "，" because it is attached right after the joined lines.
    val advice = if (isBad) "，宜先清理门道滞塞并避开直冲尖角。" else "，守好门路明洁通畅即安。"
    return "$head\n\n$gate。${lines.joinToString("，")}$advice"
}

/**
 * Answers legal questions with a headline and explanation per L3, then the flow sentence under the
 * fixed "law" key. isNight only changes the 留连 text.
 */
private fun qrHandleLaw(L1: String, L2: String, L3: String, isNight: Boolean): String {
    val isBad = L3 !in QR_AUSPICIOUS
    val head = when (L3) {
        "大安" -> "**有理据可依，赢面偏稳但不快**（大吉 · 大安）"
        "小吉" -> "**略向有利处缓走，调解折衷比硬拼稳**（小吉）"
        "留连" -> "**案情拖延拉锯，一时难胜**（小凶 · 留连）"
        "赤口" -> "**交锋激烈易有损耗，很难占全便宜**（中凶 · 赤口）"
        "速喜" -> "**走势利快，抓紧据理有望占先**（中吉 · 速喜）"
        else -> "**诉求容易落空，赢面甚低**（大凶 · 空亡）"
    }
    val press = when (L3) {
        "大安" -> "结果落在大安，己方理据站得稳、不致吃大亏，只是流程走得慢，重在守实证据。"
        "小吉" -> "事向顺处挪动但收获有限，多奔走调处反而容易落袋为安。"
        "留连" -> "手续取证与对方拉扯没完没了，短期拿不下痛快结果" + (if (isNight) "（夜问更防横生变数）" else "") + "。"
        "赤口" -> "犯官非口舌正冲，双方条款硬顶、缠斗破费重，难讨好。"
        "速喜" -> "利在证据备齐、果断上庭，趁热能见好音，切忌拖过时机。"
        else -> "核心理据难落到实处，防诉求落空或吃暗亏。"
    }
    return head + "\n\n" + press + qrBuildFlow(L1, L2, L3, isBad, "law")
}

/**
 * Answers what another person intends. It has the same shape as qrHandleLaw, with its own texts
 * per L3 and the "intent" key.
 */
private fun qrHandleIntent(L1: String, L2: String, L3: String, isNight: Boolean): String {
    val isBad = L3 !in QR_AUSPICIOUS
    val head = when (L3) {
        "大安" -> "**心思稳重踏实，但态度偏被动**（大安）"
        "小吉" -> "**有点好感与走动意愿，但保留偏多**（小吉）"
        "留连" -> "**还在犹豫观望，拿不定主意**（留连）"
        "赤口" -> "**心里带着防备火气，略显挑剔**（赤口）"
        "速喜" -> "**眼下热度高，带着主动好感**（速喜）"
        else -> "**当下心思没落到实处，近乎放空**（空亡）"
    }
    val press = when (L3) {
        "大安" -> "对你并不排斥，图的是安稳踏实，只是性格慢热、不太会主动跨大步。"
        "小吉" -> "不排斥继续往来接触，但分寸算得稳、不肯轻易一下子交底。"
        "留连" -> "心里反复权衡、拖着没给准信" + (if (isNight) "（夜里心思多变，更拿不稳）" else "") + "，短时间难痛快挑明。"
        "赤口" -> "心头带气或竖着防线，此时凑近容易呛声拌嘴，先别硬顶。"
        "速喜" -> "此刻对你注意集中、话热积极，只是这股热乎劲易散得快，长久还要后看。"
        else -> "心里其实空着、没怎么往深处打算，眼下别单方面投得太重。"
    }
    return head + "\n\n" + press + qrBuildFlow(L1, L2, L3, isBad, "intent")
}

/**
 * Answers guess-the-hidden-object questions. Appearance comes from L3, with L1 hinting at the
 * material's source. Use comes from L2. The element and G's fw value for L3 go in the headline.
 */
private fun qrHandleShefu(L1: String, L2: String, L3: String): String {
    val appearance = mapOf(
        "大安" to "木纸纤维、规整素雅之物（青绿、原木色）",
        "留连" to "陶土织布、厚实私藏旧物（暗黄、棕褐色）",
        "速喜" to "发光发热、电子文书或亮饰（红暖、鲜艳色）",
        "赤口" to "金属石玉、带口器械或硬壳物（白银、冷灰色）",
        "小吉" to "盛水器皿、饮品液体或随身小物（黑蓝、深冷色）",
        "空亡" to "中空囊袋、盒壳或虚轻隐蔽物（素灰、暗土色）"
    )
    val function = mapOf(
        "大安" to "稳置常用或正位护持之物",
        "留连" to "收纳、角落搁置或贴身留存之物",
        "速喜" to "传讯、照明、发声或文书展示之物",
        "赤口" to "开启、切割、卡扣或五金工具类",
        "小吉" to "随行携带、盛水饮食或流通用品",
        "空亡" to "中空承载、遮盖掩藏之器"
    )
    // When L1 equals L3, the source hint becomes a "same kind inside and out" phrase instead of
    // naming L1's appearance.
    val L1s = if (L1 == L3) "表里材质前后一体偏同类，" else "质地源头略带" + appearance[L1] + "的影子，"
    val wxName = qrWxOf(L3)
    val fw = G[L3]?.fw
    val theAppearance = appearance[L3]
    val theFunc = function[L2]
    return buildString {
        append("**物象偏向").append(wxName).append("性、").append(fw).append("方位特征之物**（").append(L3).append("）\n\n")
        append("外观呈现倾向").append(theAppearance).append("。").append(L1s)
        append("平时多作「").append(theFunc).append("」之用，可按材质与用途交集来收窄范围。")
    }
}

/**
 * Answers pregnancy questions: baby's sex when isPregSex is set, otherwise whether a pregnancy
 * exists.
 */
private fun qrHandlePreg(ask: AskInfo, L1: String, L2: String, L3: String): String {
    if (ask.isPregSex) {
        // The boy/girl split does not follow QR_AUSPICIOUS. 大安, 小吉 and 空亡 read as boy; the other
        // three read as girl.
        val isBoy = L3 in listOf("大安", "小吉", "空亡")
        val head = (if (isBoy) "**偏向男孩**（" else "**偏向女孩**（") + L3 + "）"
        val isBad0 = L3 !in QR_AUSPICIOUS
        return buildString {
            append(head).append("\n\n按六宫阴阳归属，").append(L3).append(if (isBoy) "偏阳丁，男孩倾向高" else "偏阴秀，女孩倾向高").append("。")
            append(if (isBad0) "平素多留心安心调养与按时产检。" else "目前胎气与大局大致平稳，温和保养即好。")
            append(qrBuildFlow(L1, L2, L3, isBad0, "preg"))
        }
    }
    val rel1 = qrRelToLuo(L1, L3)
    // Exception: a still 大安 result counts as pregnant when a moving L1 (小吉 or 速喜) feeds it.
    if (L3 == "大安" && (L1 == "小吉" || L1 == "速喜") && rel1 == "gen_in") {
        return "**已有受孕之喜，且胎象安稳**（大安）\n\n单看大安似未动，但起因${L1}动气直接生入大安，正是动而生孕、平安着床之兆。" +
            qrBuildFlow(L1, L2, L3, false, "preg")
    }
    // For pregnancy, 留连, 速喜 and 小吉 read as "pregnant". 大安 reaches here only outside the exception
    // above, and then reads as "not pregnant" along with 赤口 and 空亡.
    val isBad = !(L3 == "留连" || L3 == "速喜" || L3 == "小吉")
    val head = (if (isBad) "**目前偏向未孕**（" else "**偏向有孕**（") + L3 + "）"
    val luoRaw = CATS["preg"]?.luo?.get(L3) ?: G[L3]?.xing
    return head + "\n\n" + qrCleanLuo(luoRaw) + "。" + qrBuildFlow(L1, L2, L3, isBad, "preg")
}

/**
 * Answers travel questions. "Will they come" gets an arrival verdict per L3; other travel
 * questions get a trip outlook plus the travel category text.
 */
private fun qrHandleTravel(ask: AskInfo, L1: String, L2: String, L3: String, isNight: Boolean): String {
    val auspicious = L3 in QR_AUSPICIOUS
    val isBad = !auspicious
    if (ask.isCome) {
        val (head, text) = when (L3) {
            "大安" -> "**人还没动身，但有来的希望**（大安）" to "对方还在原地没走动，打个电话催一声多半就会启程。"
            "小吉" -> "**已经在路上了**（小吉）" to "虽然一路步子慢、略费周折，人是顺顺当当赶过来的。"
            "留连" -> "**多半要拖延晚到**（留连）" to ("半路或手头事绊住了脚步" + (if (isNight) "（夜占更有改期之变）" else "") + "，一时按点到不了。")
            "赤口" -> "**多半不想来或来不成**（赤口）" to "心里有抵触或半道遇阻隔口角，此刻盼不到人来。"
            "速喜" -> "**很快就要到了**（速喜）" to "人已起行且消息近了，催问一句马上就能碰面。"
            else -> "**不会来了，大概率落空**（空亡）" to "这趟行程多半取消或未起行，别在原地干等。"
        }
        return head + "\n\n" + text + qrBuildFlow(L1, L2, L3, isBad, "travel")
    }
    val luoRaw = CATS["travel"]?.luo?.get(L3) ?: G[L3]?.xing
    val luoText = qrCleanLuo(luoRaw)
    val intro = when (L3) {
        "大安" -> "**身未动，暂时不太顺启程**（大吉 · 大安）"
        "小吉" -> "**可以成行，平顺略费脚力**（小吉）"
        "留连" -> "**途中易延误滞留，行期生变**（小凶 · 留连）"
        "赤口" -> "**出行防磕碰意外与路途口角**（中凶 · 赤口）"
        "速喜" -> "**起行迅捷顺畅，宜早定早走**（中吉 · 速喜）"
        else -> "**行程易落空改期，一时走不成**（大凶 · 空亡）"
    }
    return intro + "\n\n" + luoText + "。" + qrBuildFlow(L1, L2, L3, isBad, "travel")
}

/**
 * Handles every category without a dedicated handler. Special cases are tried in order: marriage
 * arrival, suitability, illness with 空亡, a job question with 大安, and gambling. After that it
 * builds a yes/no, worry or plain verdict. Most paths end with the cleaned category text and the
 * flow sentence.
 */
private fun qrHandleGeneralCat(ask: AskInfo, q: String, L1: String, L2: String, L3: String, catKey: String, isNight: Boolean): String {
    // Safe for the same reason as in qrHandleQuantity: quickRead has already checked that L3 is in
    // G.
    val g = G[L3]!!
    val auspicious = L3 in QR_AUSPICIOUS
    val luoRaw = CATS[catKey]?.luo?.get(L3) ?: g.xing
    val luoText = qrCleanLuo(luoRaw)

    // Only marriage uses this "will they come to me" wording. Travel arrivals never reach here,
    // because quickRead sends them to qrHandleTravel.
    if (catKey == "marriage" && ask.isCome) {
        val (head, text) = when (L3) {
            "大安" -> "**暂不会主动过来，但还没绝来意**（大吉 · 大安）" to "对方稳在原处未动，你先轻轻递个话往往能催动。"
            "小吉" -> "**会慢慢主动走动联系**（小吉）" to "心里有点意思但步伐稳小，顺着接应能越走越近。"
            "留连" -> "**还在犹豫拉扯，一时难干脆来找你**（小凶 · 留连）" to ("心里纠结反复、拖着未定" + (if (isNight) "（夜占尤多摇摆）" else "") + "。")
            "赤口" -> "**多半不会主动来找你**（中凶 · 赤口）" to "心里憋着火气或别扭劲，硬碰还容易吵僵。"
            "速喜" -> "**很快会主动来找你**（中吉 · 速喜）" to "念头起得热快，顺势接着别拖凉了。"
            else -> "**大概率不会再主动来了**（大凶 · 空亡）" to "这头联系已显得悬空，早作安排别空等。"
        }
        return head + "\n\n" + text + qrBuildFlow(L1, L2, L3, !auspicious, catKey)
    }

    // The suitability answer applies to any category that reaches this function, not just
    // marriage.
    if (ask.isSuit) {
        val (head, text) = when (L3) {
            "大安" -> "**适合，安稳踏实**（大吉 · 大安）" to "相处或处境心里有底，虽欠点波澜刺激，长久是相宜的。"
            "小吉" -> "**大体合适，需要多些磨合**（小吉）" to "底色向好，只是步子慢，彼此多付出几分就能顺起来。"
            "留连" -> "**当下不太适合，纠葛偏多**（小凶 · 留连）" to "现实或心结还缠着，勉强凑一块容易反复烦心。"
            "赤口" -> "**目前不太适合，容易硬碰生隙**（中凶 · 赤口）" to "棱角与脾气易冲撞，走近反倒累心伤和气。"
            "速喜" -> "**当下合拍投缘，适合尝试**（中吉 · 速喜）" to "眼下气味相投、互动爽快，长远相处再落到日常稳住。"
            else -> "**眼下并不适合，心里难落实**（大凶 · 空亡）" to "条件悬着没着落，硬合难以长久。"
        }
        return head + "\n\n" + text + qrBuildFlow(L1, L2, L3, !auspicious, catKey)
    }

    // 问病时按起头宫补一句病源
    val where = if (catKey == "ill") {
        // The illness cause is keyed by the starting palace L1, not the result. It is prefixed to
        // the category text on the 空亡 illness path and on the final path.
        when (L1) {
            "大安" -> "病源多涉积劳或肝木筋骨失养，"
            "小吉" -> "起头多与受寒湿气或外感奔波相关，"
            "留连" -> "病源多偏脾胃滞积或缠绵旧症，"
            "空亡" -> "起头常见气虚痰滞或心神郁结，"
            "赤口" -> "起头多涉外伤痛点或金石阻闭，"
            "速喜" -> "起头多带虚火炎症或心血急热，"
            else -> ""
        }
    } else ""

    // Illness resulting in 空亡 gets a two-sided verdict and always takes the bad flow.
    if (catKey == "ill" && L3 == "空亡") {
        return "**若有实病则险象重，查无实症或属虚惊**（大凶 · 空亡）\n\n" + where + luoText + "。" +
            qrBuildFlow(L1, L2, L3, true, catKey)
    }

    // A job question mentioning an interview or hiring step with a 大安 result is forced to a
    // favourable flow.
    if (catKey == "work" && L3 == "大安" && q.contains(Regex("面试|求职|找工作|入职|转正"))) {
        return "**有望稳妥通过，但流程偏慢**（大吉 · 大安）\n\n结果安稳占吉，只是大安性静步缓，通知与手续急不来。" +
            qrBuildFlow(L1, L2, L3, false, catKey)
    }

    // Gambling gets a fixed headline per L3 and skips the yes/no logic below.
    if (catKey == "gamble") {
        val head = when (L3) {
            "大安" -> "**手气平稳，略赢即收**（大吉 · 大安）"
            "小吉" -> "**慢进微赢，忌重注久坐**（小吉）"
            "留连" -> "**局势胶着，平局微输**（小凶 · 留连）"
            "赤口" -> "**防大输破财，趁早收手**（中凶 · 赤口）"
            "速喜" -> "**短玩可赢，切忌贪久**（中吉 · 速喜）"
            else -> "**多半落空大输或白忙一场**（大凶 · 空亡）"
        }
        return head + "\n\n" + luoText + "。" +
            qrBuildFlow(L1, L2, L3, !auspicious, catKey)
    }

    // For yes/no questions, a worry word gives a reassurance or warning per category. Otherwise
    // the verdict word follows the first keyword found in the question.
    val final = if (ask.isYN) {
        if (ask.isBadConcern) {
            val conclusion = if (auspicious) {
                when (catKey) {
                    "ill" -> if (L3 == "小吉") "不算急重，但不可轻视" else "不大要紧，可保平安"
                    "exam" -> "不必太慌，过关有望"
                    "money" -> "不至于真亏，尚有余地"
                    "marriage" -> "不至于散局，关系还稳"
                    else -> "不大要紧，险情可控"
                }
            } else {
                when (catKey) {
                    "marriage" -> if (L3 == "赤口") "防口角闹僵，确实有风险" else "问题悬着未解，风险较高"
                    "money" -> if (L3 == "赤口") "防真破财惹纠纷，得当心" else "确实有亏损落空之险"
                    "ill" -> if (L3 == "留连") "不算急危，但拖延缠人须早治" else "确实不能轻视，隐患偏重"
                    else -> "确实存在阻滞风险，需要留意"
                }
            }
            "**" + conclusion + "**（${qrJxLabel(L3)}）"
        } else {
            // Keywords are checked in order, so "这次能过吗" hits 过 and gives "能过", even if 成 or 可 also
            // appear later.
            val prefix = when {
                q.contains("过") -> if (auspicious) "能过" else "较悬，难过"
                q.contains("赢") -> if (auspicious) "赢面大" else "赢面小"
                q.contains("成") -> if (auspicious) "可成" else "眼下难成"
                q.contains("顺") -> if (auspicious) "顺畅向好" else "阻滞偏多"
                q.contains("合") -> if (auspicious) "合适可处" else "暂不太合"
                q.contains("行") -> if (auspicious) "可以成行" else "暂不太行"
                q.contains("可") -> if (auspicious) "可以" else "暂不建议"
                q.contains("会") -> if (auspicious) "会往好里走" else "多半难如愿"
                else -> if (auspicious) "可成向好" else "眼下偏悬难成"
            }
            // At night, a 留连 result swaps its jx label for the "still changeable" note.
            val label = if (L3 == "留连" && isNight) "夜占留连仍有变数" else qrJxLabel(L3)
            "**" + prefix + "**（" + label + "）"
        }
    } else {
        val conclusion = when (L3) {
            "大安" -> "稳妥安顺，宜守当下"
            "小吉" -> "缓步向好，须多出力"
            "留连" -> "拖延卡顿，一时难定"
            "赤口" -> "多阻隔口舌，防破损"
            "速喜" -> "来得迅快，宜早落定"
            else -> "容易落空，暂难落地"
        }
        "**" + conclusion + "**（${qrJxLabel(L3)}）"
    }

    return final + "\n\n" + where + luoText + "。" +
        (if (L3 == "留连" && isNight) "夜占留连仍有变数。" else "") +
        qrBuildFlow(L1, L2, L3, !auspicious, catKey)
}

/**
 * Entry point. It returns "" when L3 is not a key of G. An explicit category is used only if CATS
 * knows it; otherwise autoCat picks one from the trimmed question. Empty L1 and L2 default to 大安.
 */
fun quickRead(ctx: Context, now: LocalDateTime): String {
    val L3 = ctx.g3
    if (L3 !in G) return ""
    val question = ctx.q.trim()
    val catKey = if (ctx.catKey.isNotEmpty() && CATS.containsKey(ctx.catKey)) ctx.catKey else autoCat(question)
    val L1 = ctx.g1.ifEmpty { "大安" }
    val L2 = ctx.g2.ifEmpty { "大安" }

    // Night is judged from ctx.zi when it is positive, and from the clock otherwise. For example,
    // zi 11 is night and zi 5 is day. With the clock, 04:00 and 19:00 are night and 18:59 is day.
    val isNight = if (ctx.zi > 0) {
        ctx.zi !in 3..10
    } else {
        now.hour < 5 || now.hour >= 19
    }

    val ask = parseAsk(question, catKey)
    // The first match wins. Lost is checked before weather, so a lost question mentioning rain
    // stays in the lost handler. Weather is checked before quantity, so "气温多少" is answered as
    // weather.
    var out = when {
        catKey == "lost" -> qrHandleLost(ask, L1, L2, L3)
        ask.isWeatherCat -> qrHandleWeather(ask, question, L1, L2, L3)
        ask.askQty -> qrHandleQuantity(ask, L1, L2, L3, catKey, isNight)
        catKey == "fengshui" -> qrHandleFengshui(L1, L2, L3)
        catKey == "law" -> qrHandleLaw(L1, L2, L3, isNight)
        catKey == "intent" -> qrHandleIntent(L1, L2, L3, isNight)
        catKey == "shefu" -> qrHandleShefu(L1, L2, L3)
        catKey == "preg" -> qrHandlePreg(ask, L1, L2, L3)
        catKey == "travel" -> qrHandleTravel(ask, L1, L2, L3, isNight)
        else -> qrHandleGeneralCat(ask, question, L1, L2, L3, catKey, isNight)
    }

    // 问时机且未指明具体日子时，补一句应期提示
    if (ask.isPoint && !ask.hasFixedTime && catKey != "lost" && !ask.isWeatherCat) {
        // The timing hint has three forms. 空亡 always gets the "settle conditions first" form.
        // Another unfavourable result gets the "turning point" form when the question hopes for
        // recovery or an end. Everything else gets the plain form.
        val isBad = L3 !in QR_AUSPICIOUS
        val ms = when {
            L3 == "空亡" -> "\n\n眼下条件未落稳，硬定日期前先补实缺口；若论节候参考${QR_YQ_POINT[L3]}。"
            isBad && Regex("好|转|解决|出院|结束|离|恢复").containsMatchIn(question) ->
                "\n\n转机多留意${QR_YQ_POINT[L3]}，或生入落宫的月日时。"
            else -> "\n\n时机重点看${QR_YQ_POINT[L3]}。"
        }
        out += ms
    }

    return out
}

/** 用内置用例自检速读输出：非空、结论加粗、不含术语。 */
fun quickSelfCheck(): String {
    // A fixed time is passed so that any case relying on the clock for night detection gives the
    // same output on every run.
    val now = LocalDateTime(2026, 10, 28, 13, 30)
    val fails = mutableListOf<String>()
    for (tc in QUICK_CASES) {
        // Builds a Cast from each case's three palace names. Their GONG indices fill the index
        // list, and ZHI[tc.zi - 1] requires each case's zi to be at least 1.
        val cast = Cast(
            emptyList(),
            tc.zi,
            listOf(GONG.indexOf(tc.g[0]), GONG.indexOf(tc.g[1]), GONG.indexOf(tc.g[2])),
            tc.g,
            ZHI[tc.zi - 1],
            "", ""
        )
        // The category is always autoCat's guess from the question, so each case also exercises
        // category detection.
        val ctx = buildContext(tc.q, "", autoCat(tc.q), cast)
        val out = quickRead(ctx, now)
        if (out.isEmpty()) {
            fails.add("${tc.name}: 空输出")
            continue
        }
        // The continue statements mean each case records at most one failure: empty output, then
        // missing bold, then the first banned word.
        if (!out.startsWith("**")) {
            fails.add("${tc.name}: 结论未加粗")
            continue
        }
        val bad = QUICK_BAD_WORDS.firstOrNull { out.contains(it) }
        if (bad != null) fails.add("${tc.name}: 含禁用词「$bad」")
    }
    // The report lists at most six failures, but the count shows all of them.
    return if (fails.isEmpty()) {
        "QUICK OK ${QUICK_CASES.size}/${QUICK_CASES.size}（非空·结论加粗·无术语）"
    } else {
        "QUICK FAIL ${fails.size}/${QUICK_CASES.size}\n" + fails.take(6).joinToString("\n")
    }
}
