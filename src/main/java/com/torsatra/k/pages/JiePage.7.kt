package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.expandVertically
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.shrinkVertically
import com.tencent.kuikly.compose.animation.core.tween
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
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.stripB

@Composable
private fun EvGroup(block: Block) {
    // A block opens only while its n is in the shared EvOpen.set and it is not disabled, so a
    // disabled block stays collapsed even if its n is still in the set.
    val expanded = (block.n in EvOpen.set) && !block.disabled
    Column(Modifier.fillMaxWidth()) {
        // Keyed on expanded so the lambda sees the current state; keyed on block alone, a stale
        // expanded would make every tap repeat the same add or remove.
        val onClick = remember(block, expanded) {
            {
                if (!block.disabled) {
                    // EvOpen.set is replaced with a new set, not changed in place, and is keyed by
                    // n, so blocks that share an n open and close together.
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
            tapNoIndication(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)),
                onClick
            ).padding(start = 10.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name glyph (fixed width).
            Text(block.n, Modifier.width(18.dp), fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(block.t, fontSize = 12.5f, color = if (block.disabled) KY_DIM2 else KY_INK,
                    fontWeight = 500, lineHeight = 19f)
                // The description line is left out when d is empty, so the header does not get a
                // blank line.
                if (block.d.isNotEmpty()) {
                    Text(block.d, fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                }
            }
            if (block.disabled) {
                // Reserved seat — no body, no toggle.
                Text("未开放", fontSize = 10f, color = KY_DIM2, lineHeight = 16f)
            } else {
                Text(block.items.size.toString() + " 条", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                Spacer(Modifier.width(6.dp))
                Text(if (expanded) "▾" else "▸", fontSize = 11f, color = KY_DIM2, lineHeight = 16f)
            }
        }

        // Expanding list of labelled items, indented under the header.
        // Animated expand/collapse (slide + fade).
        Box(Modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // The enclosing Box clips to its bounds so content cannot draw outside it while the
            // height animates. On exit the fade (120ms) ends before the shrink (180ms), so the
            // content is gone before the height finishes collapsing.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(animationSpec = tween(220, easing = KY_EASE_OUT)) +
                    fadeIn(animationSpec = tween(160)),
                exit = shrinkVertically(animationSpec = tween(180, easing = KY_EASE_IN)) +
                    fadeOut(animationSpec = tween(120))
            ) {
                // The 28dp start indent is the header's 10dp padding plus the 18dp name glyph,
                // which lines item labels up under the title column.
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
                                Text(stripB(item.tx), fontSize = 11f, color = KY_DIM, lineHeight = 18f)
                            }
                        }
                    }
                }
            }
        }

        // The divider starts 10dp in, matching the header's start padding.
        Box(Modifier.fillMaxWidth().padding(start = 10.dp).height(1.dp)
            .background(veil(0.16f)))
    }
}

@Composable
private fun EvTree(tree: EvidenceTree) {
    // Leaf rows only.
    for (leaf in flattenLeaves(tree)) {
        // Only leaves from flattenLeaves are drawn, so an empty tree draws nothing.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("▪", fontSize = 10f, color = KY_DIM2, lineHeight = 18f)
            Spacer(Modifier.width(7.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(stripB(leaf.text), fontSize = 11f, color = KY_DIM, lineHeight = 18f)
            }
        }
    }
}

@Composable
private fun EvProvenance(chart: ChartState?) {
    Column(
        Modifier.fillMaxWidth().background(KY_LINE_SOFT)
            .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BlockHead("KING", "命盘来源", "这张盘是怎么排出来的")

        // A result of any other type is treated the same as no chart.
        val result = chart?.result as? Fp.Result
        // With no chart, only placeholders are shown and the rest of the column is skipped.
        // Everything after this point relies on chart and result being non-null.
        if (chart == null || result == null) {
            Column(Modifier.fillMaxWidth().background(KY_CARD_ULTRA)
                    .border(1.dp, KY_HAIRLINE, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("排盘方案", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                Text("尚未排盘", fontSize = 12f, color = KY_DIM, fontWeight = 500, lineHeight = 19f)
                Text("回到判断页起一盘，所用方案与推算细节就会列在这里。",
                    fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
            }
            PlaceholderBlock("计算方式", "与前端的地支排列一致")
            PlaceholderBlock("推算细节", "遁干顺序可在排盘页查看")
            PlaceholderBlock("起盘设置", "与判断页保持一致")
            PlaceholderBlock("时间起盘", "家庭盘 · 按时间出局")
            return@Column
        }

        // An unknown province id gives null here, so the alias falls back to an empty string.
        val nishi = NISHI_PROVINCES.firstOrNull { it.id == chart.nishiProvinceId }
        val nishiText = nishi?.alias ?: ""
        val methodText = methodNameOf(chart.method)
        // With no time set, the start hour is shown as "未定" instead of a branch.
        val hourNote = if (chart.time != null) chart.time.hourBranch + "时" else "未定"

        val ods = DefaultScheduler().getOverlappedDutiesDetail(result)
        val positions = translatePositions(ods.positions)

        // The list is mutable so the 二十四山 row can be added last. The pregnancy row reads "是" only
        // when morePan is exactly "B".
        val planPairs = mutableListOf<Pair<String, String>>(
            "性别" to chart.gender,
            "推演方法" to methodText,
            "起局方式" to "时间起局",
            "时间流" to chart.timeFlow,
            "节气时间" to chart.solarDateTime,
            "是否有孕" to if (chart.morePan == "B") "是" else "否",
        )
        // The 二十四山 row appears only when nishi is on and an alias was found.
        if (chart.nishi && nishiText.length > 0) planPairs.add("二十四山" to nishiText)
        PlanBlock("计算方式", "与前端的地支排列一致", planPairs)

        Column(Modifier.fillMaxWidth().background(KY_CARD_ULTRA)
                .border(1.dp, KY_HAIRLINE, RoundedCornerShape(10.dp))
                .padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("推算细节", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
            Spacer(Modifier.height(5.dp))
            // All detail fields go into one Text, one per line. Relations are joined with " · "
            // and positions with "、", and an empty list leaves only its label.
            Text("局数：" + result.setting.ju +
                "\n起局：" + result.timePan +
                "\n时间流：" + chart.timeFlow +
                "\n关系：" + translateRelations(ods.relations).joinToString(" · ") +
                "\n排行：" + translatePositions(ods.positionsRaw).joinToString("、"),
                fontSize = 11f, color = KY_DIM, lineHeight = 19f)
        }

        PlanBlock("起盘设置", "与判断页保持一致", listOf(
            "十二宫" to methodText,
            "尊位" to result.setting.dunTrueH.name,
            "日期看法" to "置闰",
            "成婚日期" to chart.solarDateTime,
            "时间移位" to "无",
        ))

        PlanBlock("时间起盘", "家庭盘 · 按时间出局", listOf(
            "出局方式" to "时间起局",
            "起始日期" to chart.solarDateTime,
            "起始时辰" to hourNote,
            "体格" to "无",
            "要点叠宫叠神叠干" to "无",
            "弃忽干" to "弃",
        ))
    }
}

@Composable
private fun EvOrbit() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BlockHead("SAR", "动态盘", sub = "青龙贵人 · 天空盘 · 宫位力量")
        KtvCard(tone = 1) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PlaceholderBlock("方向阴阳determine", "流转默认顺行12地支")
                PlaceholderBlock("阳贵人起始点", "甲戊日起寅")
                PlaceholderBlock("阴贵人起始点", "乙己日起子")
                PlaceholderBlock("地盘置闰", "置闰")
                PlaceholderBlock("青龙起始点", "依岁支三合")
                PlaceholderBlock("青龙顺逆", "顺行/逆行方向")
                PlaceholderBlock("天空起始点", "正位对起")
                PlaceholderBlock("天空顺逆", "顺行/逆行方向")
                PlaceholderBlock("宫位下叠局", "依地支下叠上")
                PlaceholderBlock("宫位力量法规", "依地支三合生不动")
            }
        }
    }
}

@Composable
private fun EvStellar() {
    // Newlines in each second value make FormulaRow show it on several lines.
    val rows = listOf(
        "飞伏神deterministic法" to "主格月上之神格\n参格次格时上之神格\n次格年上之神格",
        "神吉凶法规" to "八格吉\n十格凶\n十二将宫所临凶煞:\n一般转凶老中青 · 八格 -> 中青 -> 老 -> 八格 -> 青老 -> 八中 -> 老青 -> 八中 -> 青将 -> 八老 -> 中将 -> 八老",
        "飞将方法" to "终晚年四孟立主过变法\n主星上神夹临法"
    )
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BlockHead("STAR", "飞伏神、神吉凶与飞将法则", sub = "神格根据地支宾主、月将、三合化气，以及占课功能动态调整")
        KtvCard(tone = 0) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                for (r in rows) {
                    FormulaRow(r.first, r.second)
                }
            }
        }
    }
}
