/*
 * Turns a raw reading text into a flat list of blocks and draws each block with Compose. docBlocks
 * first passes the text through tidyDuanci. It then sorts every trimmed line into a gap, a 【】
 * heading or a paragraph tagged with a kind code, and DocView hands the list to DocBlockView one
 * block at a time. Only the first paragraph gets kind 1 or 2, which DocBlockView tries to split
 * into a large name and a small parenthetical note; later paragraphs go to RichText.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.tidyDuanci

/**
 * 断辞文书渲染器。
 * 规则：
 *   - 【xxx】行 → 小节标题，同一行其后的文字作为段落；
 *   - 「名（括注）」形式的判词行 → 大号高亮，其后文字作为正文；
 *   - ** 加粗标记一律去掉。
 * 无 markdown 解析库：按行规则处理。
 */
private val RE_HEAD = Regex("^【(.+?)】\\s*(.*)$")
/**
 * Group 2 is the name (1 to 16 chars, no parentheses or asterisks), group 3 is the full-width
 * parenthetical (up to 44 chars) and group 5 is the trailing text; for "**乾**（元亨）利贞" these are
 * "乾", "元亨" and "利贞".
 */
private val RE_VERDICT = Regex("^(\\*\\*)?([^（）()*]{1,16})(?:\\*\\*)?（([^（）]{0,44})）(\\*\\*)?(.*)$")
private val RE_BOLD = Regex("\\*\\*(.+?)\\*\\*")
/**
 * Paired markers are unwrapped first and any leftover "**" is then dropped, so "**a** b**" becomes
 * "a b".
 */
fun stripBold(s: String): String = s.replace(RE_BOLD, "$1").replace("**", "")

internal fun docBlocks(raw: String, bigFirst: Boolean = true): List<DocBlk> {
    val text = tidyDuanci(raw)
    val blocks = mutableListOf<DocBlk>()
    var sawAny = false
    var sawHead = false
    for (line in text.split("\n")) {
        val s = line.trim()
        // Each blank line yields its own Gap, so consecutive blank lines stack spacers.
        if (s.isEmpty()) { blocks += DocBlk.Gap; continue }
        val m = RE_HEAD.find(s)
        if (m != null) {
            sawHead = true
            blocks += DocBlk.H("【${m.groupValues[1]}】")
            val rest = m.groupValues[2]
            if (rest.isNotEmpty()) {
                // When this is the first paragraph, text after a heading gets kind 2 and never
                // kind 1, whatever bigFirst is.
                blocks += DocBlk.P(rest, if (!sawAny) 2 else 0)
                sawAny = true
            }
            continue
        }
        // 首个段落：没有标题且 bigFirst 时用 1，否则 2；之后的段落一律 0
        val kind = if (sawAny) 0 else (if (!sawHead && bigFirst) 1 else 2)
        blocks += DocBlk.P(s, kind)
        sawAny = true
    }
    return blocks
}

@Composable
fun DocView(raw: String, modifier: Modifier = Modifier) {
    // Blank input shows a fixed hint and skips parsing entirely.
    if (raw.isBlank()) {
        Text(
            "还没有断辞。点下面的「让模型解卦」让它解。",
            modifier = modifier, fontSize = 12.5f, color = KY_DIM2, lineHeight = 22f,
        )
        return
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (b in docBlocks(raw)) {
            DocBlockView(b)
        }
    }
}

@Composable
internal fun DocBlockView(b: DocBlk) {
    when (b) {
        is DocBlk.Gap -> Spacer(Modifier.height(7.dp))
        is DocBlk.H -> Text(
            stripBold(b.t),
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
            fontSize = 13f, color = KY_INK, fontWeight = 500, lineHeight = 21f,
        )
        is DocBlk.P -> when (b.kind) {
            // A paragraph that matches the verdict pattern is split into name and note; otherwise
            // kind 1 shows the whole line large, and kind 2 picks its size by length.
            1, 2 -> {
                val m = RE_VERDICT.find(b.t)
                if (m != null) {
                    // 判词名大号显示，括注小号贴底
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(stripBold(m.groupValues[2]), fontSize = 30f,
                            color = KY_JYC, fontWeight = 500, serif = true, letterSpacing = 1f, lineHeight = 42f)
                        Text("（${m.groupValues[3]}）",
                            modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
                            fontSize = 17f, color = KY_DIM2, lineHeight = 28f)
                    }
                    // Group 5 is passed on as is, so RichText receives any bold markers it
                    // contains.
                    if (m.groupValues[5].isNotBlank())
                        RichText(m.groupValues[5], fontSize = 13.5f, color = KY_DIM, lineHeight = 26f)
                } else if (b.kind == 1) {
                    Text(stripBold(b.t), fontSize = 30f, color = KY_JYC, fontWeight = 500, serif = true,
                        letterSpacing = 1f, lineHeight = 42f)
                } else {
                    // 不符合判词格式：短句（不超过 18 字）用更大字号
                    val s = stripBold(b.t)
                    // Length is counted in UTF-16 chars after bold is stripped, so "**短句**"
                    // measures 2.
                    val isV = s.length <= 18
                    Text(s, fontSize = if (isV) 30f else 22f,
                        color = KY_JYC, fontWeight = 500, serif = true, letterSpacing = 1f,
                        lineHeight = if (isV) 37f else 33f)
                }
            }
            else -> RichText(b.t, fontSize = 13.5f, color = KY_DIM, lineHeight = 26f)
        }
    }
}
