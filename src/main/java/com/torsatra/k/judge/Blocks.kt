/*
 * Turns one reading, made of three palaces (heaven g1, earth g2 and human g3, where g3 is the
 * landing palace), into display blocks of HTML-marked text. buildBlocks looks up the landing
 * palace in G and mixes it with the Context's category, body/use, and extras data, plus shared
 * text tables. gBlock is built on its own: it reorders the three palaces into three plates and
 * gets each plate's trigram from xiangOf. It then compares the trigram's element with the plate's
 * middle palace to decide whether all three palaces turn. The small formatters ganTx, szTx and
 * gxTx feed block text, and stripB turns the markup into plain text.
 */
package com.torsatra.k.judge

/**
 * Each of the six palaces is paired with its moving and resting twelve-palace names. Block 0 looks
 * this up by the landing palace, and a palace missing here adds an empty string.
 */
private val SHIER = mapOf(
    "大安" to "事业（动）＋命（静）", "留连" to "田宅（动）＋奴仆（静）",
    "速喜" to "感情（动）＋夫妻（静）", "赤口" to "疾厄（动）＋兄弟（静）",
    "小吉" to "驿马（动）＋子女（静）", "空亡" to "福德（动）＋父母（静）"
)

/**
 * Gives the element of a palace from G. An unknown name gives an empty string instead of failing,
 * so text built from the heaven and earth palaces still renders.
 */
private fun gWx(g: String): String = G[g]?.wx ?: ""

/**
 * Most text comes from the landing palace l3. The heaven and earth palaces show up only in block
 * 0, in block C and in the 留连 and 空亡 checks.
 */
fun buildBlocks(c: Context): List<Block> {
    val l3 = c.g3
    // The non-null assertion means c.g3 must be a key of G, or this throws before any block is
    // built. The heaven and earth palaces are looked up only with safe calls.
    val g = G[l3]!!
    val blocks = mutableListOf<Block>()

    // 0 理法根基
    blocks += Block("0", "理法根基", "本卦用得到的那几条",
        buildList {
            add(BlockItem("框架",
                "理法是根基，类象是辅助。<b>六神优先于五行</b>——原文：「六神才是道家小六壬最核心的符号 也是道家小六壬这套占卜术的根本」「为什么说断卦要优先以六神为主 不要一上来就五行生克」；宫义由所问决定——「问什么，是什么」；类象不够用时才合八卦五行——「五行本身也有类象 只不过，我们在小六壬当中，优先考虑的是六神类象」。",
                "01 · 6.3 / 8"))
            add(BlockItem("阴阳",
                "六宫阴阳<b>以吉凶定</b>（大安 · 速喜 · 小吉为阳，留连 · 赤口 · 空亡为阴）。同一宫在不同层次上阴阳可以不同——速喜从吉凶看为阳，从八卦看是离＝中女＝<b>阴卦</b>；赤口「我们平常断的时候，赤口还是多以阴的信息用的」。原文：「卦分阴阳要按卦主、卦事、卦性等去分析」——<b>引用时要说清是哪一层的阴阳。</b>",
                "01 · 5.2"))
            // Lists the palaces in heaven, earth, human order, each with its element, yin-yang and
            // stem, joined by full-width slashes.
            add(BlockItem("本卦三宫",
                listOf("天" to c.g1, "地" to c.g2, "人" to c.g3)
                    .joinToString("　／　") { (l, n) ->
                        "<b>$n</b>（${gWx(n)} · ${GYY[n]} · ${G[n]?.gan}）${l}宫"
                    } + "。", "01 · 7.4"))
            add(BlockItem("落宫天干", ganTx(l3) + "。两干之间的关系就是这一宫性情的来由——这是「<b>类象为什么长这样</b>」的答案。", "01 · 7.4"))
            add(BlockItem("落宫名号", szTx(l3) + "；" + gxTx(l3) + "。", "01 · 7.3 / 8"))
            add(BlockItem("卦象怎么读",
                "这里的卦是<b>单宫的固定属性</b>（六宫配后天方位：大安＝震（东）、速喜＝离（南）、赤口＝兑（西）、小吉＝坎（北）、留连＝巽坤乾艮（四隅）、空亡＝中宫），<b>不是本卦的卦名</b>。原文：「八卦在小六壬体系中，一般不直接解读对应单个宫位的八卦含义 大部分时候，是利用象卦法，取出八卦」。取卦只有<b>象卦法</b>一条路——三宫按吉凶分阴阳（大安 · 速喜 · 小吉＝阳，留连 · 赤口 · 空亡＝阴）自上而下取三爻，例「赤口、赤口、大安，阴阴阳为震卦」。⛔ 六宫↔卦名的一一对应表材料里<b>没有</b>；原文只说「不许按卦名硬套卦义」，所以落宫的卦不能当本卦的卦名用。按象卦法现推：三小吉＝阳阳阳＝<b>乾</b>（这一句是照规则推的，不是原文举例），不是「坎为水」。",
                "01 · 3.2（065 / 057 第13页）/ 13"))
            add(BlockItem("十二宫",
                "六宫各配<b>应事宫（动）＋本命宫（静）</b>：" + (SHIER[l3] ?: "") +
                    "。原文：「大安为青龙，为事业宫，主工作、学业，官职」「事业宫主外为动态宫，命宫在内为静态宫」；「小六壬是应事神断之术…但又不脱离本命之法」。⛔ 「大安＝事业宫」不等于大安只断事业——宫义仍由所问决定。",
                "01 · 8.4（063 第1–3页）"))
            // These notes are added when 留连 or 空亡 sits in any of the three positions, not only the
            // landing one. A palace that appears twice still adds its note only once.
            val three = listOf(c.g1, c.g2, c.g3)
            if ("留连" in three) add(BlockItem("留连 · 腾蛇",
                "<b>腾蛇＝留连的神煞之名</b>——原文：「留连就是隐藏在四个角专门捣乱的鬼」「所以，留连又为小人、为腾蛇」；留连为四方土、四季之土，因「拐弯转角」而「不通畅」，故主「缓慢」「停 滞」「拖延」「暗昧」「纠缠」「暂留」。留连的「缠」不只是「凶」，根在这里。",
                "01 · 8.3（014 第7页 / 065 第2页）"))
            if ("空亡" in three) {
                add(BlockItem("空亡 · 勾陈",
                    "<b>勾陈为中央土</b>——原文：「为中央，为勾陈，为土」「空亡为神」；「其空亡之点为灵空太极点，不在四 季中，与时间无关，仅空间为中」。所以空亡既主极凶、也主无事——「空亡卦要么就没有病，要么就是很凶啊」。",
                    "01 · 8.3（014 第6页 / 065 第3页）"))
                add(BlockItem("空亡 · 位在中央",
                    "空亡本职在中央：065「不在四季，位在中央」；八卦上配艮（东北）只是方位上的挂靠，不是本体。",
                    "01 · 8.2"))
            }
        })

    // A 主断 · 落宫
    val luo = c.cat.luo?.get(l3) ?: g.xing
    blocks += Block("A", "主断 · 落宫", "先看落宫——它决定九成",
        buildList {
            add(BlockItem("落宫",
                "<b>$l3</b>　${g.jx}　${g.wx}　核心动作词「<b>${g.act}</b>」"))
            add(BlockItem("取用",
                "<b>$l3</b> 的类象（素材库，非全集）：${g.lei}。<br>★ <b>宫义由所问之事决定</b>（问什么，是什么）——上面这些不是「本宫只断这些」；原文：「落宫不可能包含所有的信息，否则就乱了」「其它的都要在卦里面或转太极点去看」。类象不够用时，用<b>八卦＋五行</b>推（「五行本身也有类象 只不过，我们在小六壬当中，优先考虑的是六神类象」）。",
                "01 · 8 / 04 · Ⓐ"))
            // The branch tests the map itself, not the lookup. So a category whose luo map lacks
            // this palace still shows the 在… item, with the fallback text in it.
            add(if (c.cat.luo != null) BlockItem("在" + c.cat.name, luo, "05 占法应用") else
                BlockItem("归类",
                    "此问未归入专类，只用落宫／体用／三宫。类象不够用时，按引申法用<b>八卦＋五行</b>推。",
                    "05 占法应用"))
            add(BlockItem("宫性", g.xing + "。方位 " + g.fw + "、" + szTx(l3) + "、" + gxTx(l3) + "。", "03"))
            add(BlockItem("程度",
                "凶与不凶看落宫就行，<b>凶的程度才结合月令</b>。要辨的另一头是「这个吉凶对谁、有多重」——" +
                    "原文：「吉凶难辨三处：成败对当事人是否真坏、与当事人利害多大、卦师是否把此事当回事」" +
                    "（049 第2页，B 级整理）。", "04 · Ⓒ（029 第11页）/ Ⓗ（049 第2页）"))
            // Only a 大安 landing gets the note that a settled outcome can be a bad one.
            if (l3 == "大安") add(BlockItem("大安也可以是凶",
                "「大安卦表示事已定局，已无可改变」——定局可以定的是<b>坏局</b>；" +
                    "「大安的大吉在以上的卦例中其实并不冲突」。", "04 · Ⓗ（049 第2页）"))
        })

    // B 体用
    blocks += Block("B", "体用", "体＝落宫，用＝起卦时辰", listOf(
        BlockItem("关系", "<b>${c.bu.t}　${c.bu.jx}</b>　" + c.bu.txt, "04 · Ⓓ"),
        BlockItem("怎么来的", c.bu.why + "。", "04"),
        BlockItem("要不要看", "体用只在三种情况之一才看：事非最终结果、还有后续 / 吉凶不明确 / 卦或事复杂特殊。<b>不需要就不要展开</b>——体用只看将来走势，不看当下结果。", "04 · Ⓓ")
    ))

    // C 三宫
    val threeColumns = buildList {
        // The labels are indexed by each triple's third value: 0 is cause, 1 is process and 2 is
        // result.
        val labels = listOf("起因 · 时间 · 长辈上级政策 · 财源", "经过 · 空间 · 环境财库 · 兄弟同事", "结果 · 当下 · 当事人本身")
        val triples = listOf(Triple(c.g1, "天宫", 0), Triple(c.g2, "地宫", 1), Triple(c.g3, "人宫", 2))
        for ((n, loc, pos) in triples) {
            // Only the human palace shows good or bad. Heaven and earth show their relation to the
            // landing palace through relTo instead, which matches the rule in the next item.
            add(BlockItem(loc,
                "<b>$n</b>（五行 ${gWx(n)}${if (loc == "人宫") " · 吉凶 ${G[n]?.jx ?: ""}" else ""}）＝" +
                    labels[pos] +
                    (if (loc != "人宫") "；对落宫：${relTo(n, l3)}" else "")
            ))
        }
        add(BlockItem("天地不论吉凶",
            "天宫、地宫不打吉凶标签——它们给的是「形成落宫那个结果的条件与过程」，只找<b>不足</b>与<b>太过</b>；吉凶只在人宫（落宫）定。",
            "J-34-02"))
        // Reads shared text from COMMON. A missing key gives an empty string, so the item is kept
        // but may be blank.
        add(BlockItem("读法", COMMON["san"] ?: "", "04 · Ⓒ"))
        add(BlockItem("冲突",
            "三宫打架时听<b>中心点</b>，转到与所问那件事相关的那一宫（017 的例子里他是这么点的）：" +
                "「虽然结果是留连，但问题关健在哪，在速喜宫呢」「速喜宫为中心点」；同例他点明的理由是" +
                "「整个事件以地利为中心，而他问的又是感情」。", "04 · Ⓒ（017 第13页）"))
        add(BlockItem("注意", (COMMON["wuji"] ?: "") + " " + (COMMON["shengke"] ?: ""), "04 · Ⓒ"))
    }
    blocks += Block("C", "三宫", "天宫 / 地宫 / 人宫", threeColumns)

    // T 太极点 · 转太极
    val taijiItems = buildList {
        add(BlockItem("是什么",
            "太极点＝这件事的核心；<b>默认就是人宫，也就是落宫</b>。原文：「太极点就是事件的核心」「转要有转的理由」「不会无缘无故的转的」。", "04 · Ⓔ（031 第1页）"))
        add(BlockItem("三种转法",
            "① <b>六亲转</b>（关系：「问何时结婚，女问，克我者为夫，以此论」；男问则取我克者＝妻财，同属六亲转）" +
                "② <b>事件转</b>（按当时状态定谁是谁）" +
                "③ <b>神煞转</b>（看落宫神煞被何克，转到克它的那一宫，如青龙→白虎＝赤口）。" +
                "原文：「但六亲和事件用的多，神煞很少会用的」。", "04 · Ⓔ（031 / 033 / 011）"))
        add(BlockItem("禁转",
            "没有交叉／没有理由的不转；事件性质对不上神煞的不转（问工作非争执「那就不用转了」）；能不转就不转（「可以不用转太极点啊」）；不需要就不转（「转太极等等，不需要就没必要」）；卦主没问的不许添（「画蛇添足」）；不许顺推下一宫冒充转太极；不许另起卦代转；不许用属相转太极；主题定了不许被吉凶牵走（「你不要老是偏离太极点（主题）好不好？」）。", "04 · Ⓔ（E7，031 第2页 / 011 / 008 / 022）"))
        add(BlockItem("转出的宫", "<b>不再以落宫吉凶论，只作取象</b>——「因太极转换后，落宫吉凶已无意义了」；但它与前两宫、与体用的关系仍成立。转后时辰跟着走：「转完正好过申到酉，取新时为体用」。", "04 · Ⓔ（E6 / E8）"))
    }
    blocks += Block("T", "太极点 · 转太极", "要转必须有理由", taijiItems)

    // D 专门判据（仅当本类有专门取象）
    val extras = extrasOf(c.catKey, c)
    // Block D is added only when extrasOf returns items for this category key, and the blocks
    // after it keep their order either way.
    if (extras.isNotEmpty()) blocks += Block("D", "专门判据 · " + c.cat.name, "此类事的专门取象", extras)

    // E 应期
    blocks += Block("E", "应期", "什么时候应验", listOf(
        BlockItem("区间", "六神四季属位：<b>${l3} → ${g.ji}</b>。", "03 · 六"),
        BlockItem("三步", YQ["step"] ?: "", "03 · 六"),
        BlockItem("警告", YQ["warn"] ?: "", "03 · 六"),
        BlockItem("硬约束", YQ["hard"] ?: "", "03 · 六"),
        BlockItem("近口径", YQ["modern"] ?: "", "03 · 六"),
        BlockItem("要数字",
            "问的是「几个／几名／多少／几号／多远」，另见下面「<b>数</b>」那一条——<b>数不等于应期</b>。", "03")
    ))

    // F 数
    blocks += Block("F", "数 · 取数与数应", "要不要给数字、给哪个数", listOf(
        BlockItem("能断什么",
            "数不只断应期：应期、数量的权衡、事物多少、名次、分数、金额、日期、距离" +
                "——<b>问什么，就以什么取数</b>。原话：「就算别人问的是数字性问题，你也要先以 卦的吉凶论事，然后才看数字。」", "03 · 五（068 第3页）"),
        BlockItem("取数池",
            "落宫 <b>${l3}</b> 的固定三数：<b>${g.san}</b>。排位轮回叠上后为 <b>${g.ying}</b>（第 1 组＝排位轮回，后两组＝另两数）。正常情况下<b>只用这套</b>。",
            "03 · 五（068）"),
        BlockItem("次第",
            "① 先吉凶、后数字——数字性问题也一样<br>" +
            "② 排位数多用于名次与两位数以上的首位数，取年份则落最后<br>" +
            "③ 先定尾数，再定前面的数<br>" +
            "④ 尾数按该宫用时的阴阳定奇偶<br>" +
            "⑤ 首位大小看生克与卦之吉凶：天克人／人克地取小数、受生取大数，失利之卦取小数<br>" +
            "⑥ 据卦问者男女、题之性质、三宫生克之迟缓，附以上下浮动<br>" +
            "⑦ 体用为参考（体＝落宫，用＝时辰）　⑧ 阴阳之合则两数都用<br>" +
            "⑨ 明数不合适才取隐藏数　⑩ 历法默认农历，问阳历则取阳历　⑪ 0 取 10",
            "03 · 五"),
        BlockItem("别用错",
            "本命数／五行数（" + l3 + " → " + g.ben + "）属<b>空间数</b>（038：定数是空间、变数是时间），" +
                "日常取数「一般取本宫位数」，不要拿它当主力。", "03 · 五 / 01 · 9.2"),
        BlockItem("不许", "天干数、地支数、神煞数：原文说「可以有」，但「卜法卷用的不多」，本材料未展开——问到就说没有，不许自行补算。", "03 · 五")
    ))

    // H 出口前的自查
    if (COMMON_XINFA.isNotEmpty())
        // The self-check items are numbered from 1, in list order.
        blocks += Block("H", "出口前的自查", "心法纪律",
            COMMON_XINFA.mapIndexed { i, s -> BlockItem("${i + 1}", s) })

    // I 边界与存疑
    blocks += Block("I", "边界与存疑", "请读完再用", listOf(
        BlockItem("来源", "规则出自 docs\\体系 00–07（卦例逐字提炼，引文逐字核过）；凡材料未讲者本页不补，不作依据的材料不立条。", "00"),
        BlockItem("缺口", "六亲全表、命法卷、修法卷、穿法卷材料中<b>没有</b>，本页不代补。", "00"),
        BlockItem("存疑", "材料间冲突（天地宫有无吉凶、转出宫论不论吉凶、婚否看天地还是天人、小吉纯阳与阴水……）已在 <b>04 / 05 的冲突条</b>与 <b>01 · 14</b> 如实并列，本页以「老师明文＋用户裁定」为准，不硬统一。", "01 · 14 / 04 / 05"),
        BlockItem("层级", "术数是一套认识问题的思路，<b>不替代医疗、法律、财务等专业意见</b>。结论只到「参考」层级。", "整理者")
    ))
    // The list comes back in the order 0, A, B, C, T, D if present, E, F, H if present, I. Block G
    // is not part of it.
    return blocks
}

fun gBlock(c: Context): Block {
    // Each of the four element tables below sends five elements to five distinct ones, so any two
    // different known elements match exactly one relation branch.
    val l1 = c.g1; val l2 = c.g2; val l3 = c.g3
    // 宫五行
    val wx = mapOf("大安" to "木", "留连" to "土", "速喜" to "火", "赤口" to "金", "小吉" to "水", "空亡" to "土")
    // 卦五行
    val gua5 = GUA_WX
    // 我克者
    val keMap = mapOf("木" to "土", "土" to "水", "水" to "火", "火" to "金", "金" to "木")
    // 克我者
    val keByMap = mapOf("木" to "金", "金" to "火", "火" to "水", "水" to "土", "土" to "木")
    // 生我者
    val shengByMap = mapOf("木" to "水", "水" to "金", "金" to "土", "土" to "火", "火" to "木")
    // 我生者
    val shengMap = mapOf("木" to "火", "火" to "土", "土" to "金", "金" to "水", "水" to "木")

    val rows = mutableListOf<BlockItem>()
    // 排法（原文：天盘＝人天地；地盘＝天地人；人盘＝天人地）
    rows += BlockItem("排法",
        "原文：<b>「天盘的排列：人、天、地；地盘的排列：天、地、人；人盘的排列：天、人、地」</b>。" +
            "三爻<b>自上而下</b>排，按六宫阴阳（大安 · 速喜 · 小吉＝阳，留连 · 赤口 · 空亡＝阴）。" +
            "<b>地盘＝原卦序</b>（原文问答：「地盘就是原卦？」「是的」）。各盘即<b>把本层原宫排在正中</b>" +
            "——原文：「把天盘的速喜放中间，为天人合一」。",
        "04 · Ⓕ（092）")

    // Each plate is named after one original palace, and every order below puts that palace in the
    // middle slot.
    val zhong = mapOf("天盘" to l1, "地盘" to l2, "人盘" to l3)
    // The orders are 1-based positions in heaven, earth, human, read top to bottom. For example,
    // 天盘 [3,1,2] reads human, heaven, earth.
    for ((panName, order, xianShun) in listOf(
        Triple("天盘", listOf(3, 1, 2), "人、天、地"),
        Triple("地盘", listOf(1, 2, 3), "天、地、人"),
        Triple("人盘", listOf(1, 3, 2), "天、人、地")
    )) {
        val palaces = order.map { listOf(l1, l2, l3)[it - 1] }
        // The three palaces go in top to bottom. The result supplies the trigram name, its
        // yin-yang pattern and its image text.
        val xiang = xiangOf(palaces[0], palaces[1], palaces[2])
        // This lookup always succeeds, because the zhong keys are the same three plate names.
        val zhongN = zhong[panName]!!
        val zhongWx = wx[zhongN] ?: ""
        val guaWx = gua5[xiang.gua] ?: ""
        // 关系、换宫说法、换宫所用的五行表
        val (rel, change, turn) = when {
            // The relation is read from the middle palace's side. Example: middle palace 大安 (木)
            // with a 金 trigram. It misses this line and the next, then matches keByMap[木]=金, so it
            // is 卦克宫 and turns with keByMap.
            zhongWx == guaWx -> Triple("比和", "", null)
            keMap[zhongWx] == guaWx -> Triple("宫克卦（「克外」）", "被它克", keMap)
            keByMap[zhongWx] == guaWx -> Triple("卦克宫", "克它", keByMap)
            shengByMap[zhongWx] == guaWx -> Triple("卦生宫（「生出／生进」）", "生它", shengByMap)
            // A palace that generates the trigram gets a label but no table, so nothing turns.
            shengMap[zhongWx] == guaWx -> Triple("宫生卦", "", null)
            else -> Triple("", "", null)
        }
        // rel is checked before turn. If no relation matched, both rel and the note stay empty.
        val turnNote = when {
            rel == "比和" -> "比和——本盘<b>不变</b>（原文：「那就不变」）。"
            rel == "宫生卦" -> "此向原文无实例，不转（仅标出）。"
            // The turn applies to the original heaven, earth and human palaces, not to the plate
            // order. Continuing the example, 速喜 (火) becomes keByMap[火]=水, which is 小吉, and any 土
            // result shows as 留连／空亡.
            turn != null -> "三宫全转：每宫换「" + change + "」的宫 ⇒ <b>" +
                listOf(l1, l2, l3).joinToString(" · ") { n ->
                    palaceNameOf(wx, turn[wx[n] ?: ""] ?: "")
                } + "</b>。"
            else -> ""
        }
        // Each row is labelled with the plate and its order. Only 地盘 is marked as the original
        // sequence.
        rows += BlockItem("$panName（${xianShun}）",
            palaces.joinToString(" · ") { n -> "$n（${GYY[n]}）" } +
            "　＝ ${xiang.yy}　⇒ <b>${xiang.gua}卦</b>" +
            (if (panName == "地盘") "　（原序，即本卦）" else "") + "<br>" +
            "${xiang.gua}：${xiang.xiang}。<br>" +
            "本层原宫 × 卦：$zhongN（$zhongWx）× ${xiang.gua}（$guaWx）＝ <b>$rel</b>。$turnNote",
            "04 · Ⓕ（092）")
    }
    rows += BlockItem("变宫法则",
        "每盘以「<b>本层原宫 × 该盘卦</b>」五行定关系，把三宫<b>同方向全转一遍</b>（输出仍按天·地·人）：" +
            "<b>宫克卦</b>→每宫换「被它克」的；<b>卦克宫</b>→每宫换「克它」的；<b>卦生宫</b>（原文「生出／生进」）→每宫换「生它」的；<b>比和</b>→不变。" +
            "五行归宫：木大安 · 火速喜 · 金赤口 · 水小吉 · <b>土＝留连（阴）／空亡（阳），取土时按阴阳择一</b>。",
        "04 · Ⓕ（092/022）")
    rows += BlockItem("用途",
        "具象只作<b>读象</b>：老师原话「我很少用三宫具象法」「只有在复杂的事需要细剖时才用」「越拆细，越容易出错」。三盘分读<b>前因 → 中段 → 后果</b>。",
        "04 · Ⓕ（092 / 022）")

    // This block is returned on its own, because buildBlocks does not include it.
    return Block("G", "三宫具象（三盘＋变宫）", "只读象，不读吉凶", rows)
}

// 五行归宫：土同属留连与空亡，两宫并列；找不到时原样返回五行
private fun palaceNameOf(palaceWx: Map<String, String>, wx: String): String {
    // 土 is answered before the loop, because 留连 and 空亡 share it and the scan would otherwise stop
    // at 留连.
    if (wx == "土") return "留连／空亡"
    // Scans in map insertion order. An element no palace carries, including the empty string, is
    // returned unchanged.
    for ((name, w) in palaceWx) {
        if (w == wx) return name
    }
    return wx
}

fun ganTx(n: String): String {
    // An unknown palace gives an empty string. A known one shows its stem, its hidden stem and the
    // reason text.
    val g = G[n] ?: return ""
    return "天干 <b>${g.gan}</b>（暗藏 ${g.gan2}）：${g.ganWhy}"
}

/**
 * An unknown palace gives an empty string.
 */
fun szTx(n: String) = G[n]?.let { "神煞 <b>${it.sz}</b>" } ?: ""

fun gxTx(n: String): String {
    val g = G[n] ?: return ""
    // The parenthesised note is added only when gxNote is non-empty.
    return "卦象 <b>${g.gx}</b>" + (if (g.gxNote.isNotEmpty()) "（${g.gxNote}）" else "")
}

// 去掉加粗与强调标记，换行标记换成真换行
fun stripB(s: String): String =
    s.replace("<b>", "").replace("</b>", "").replace("<em>", "").replace("</em>", "").replace("<br>", "\n")
