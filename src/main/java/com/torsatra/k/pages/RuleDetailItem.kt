/*
 * Renders the detail view of a single rule from a string map, in three labelled sections split by
 * dividers: the conclusion, the reasoning and the source. A delete button at the end calls the
 * caller's onDel. Missing keys become empty strings. An empty reasoning shows fallback text, and
 * an empty gua or question drops that line.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

internal class RuleDetailItem(
    private val r: Map<String, String>,
    private val onDel: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                SecLabel("结论")
                Text(text = r["rule"] ?: "", fontSize = 13.5f, lineHeight = 23f)
                SectionDivider()
                SecLabel("依据")
                // An empty "why" swaps in fallback text and the dimmer KY_DIM2 color, so the
                // fallback looks different from real content.
                val why = r["why"] ?: ""
                Text(
                    text = if (why.isEmpty()) "这条没留下依据。" else why,
                    fontSize = 12f, color = if (why.isEmpty()) KY_DIM2 else KY_DIM, lineHeight = 21f,
                )
                SectionDivider()
                SecLabel("来源")
                val gua = r["gua"] ?: ""
                if (gua.isNotEmpty()) Text(text = "这一卦：$gua", fontSize = 12f, color = KY_DIM, lineHeight = 20f)
                // The 4.dp spacer is emitted only together with the question line, so no gap is
                // left when q is empty.
                val q = r["q"] ?: ""
                if (q.isNotEmpty()) { Spacer(Modifier.height(4.dp)); Text(text = "所问：$q", fontSize = 12f, color = KY_DIM, lineHeight = 20f) }
                Spacer(Modifier.height(6.dp))
                // The timestamp line is always shown, even when "at" is missing and only the
                // prefix remains.
                Text(text = "记于 ${r["at"] ?: ""}", fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
                SectionDivider()
                // onDel is passed straight to the button, so this code adds no confirmation step.
                SetBtn("删掉这条准则", danger = true, modifier = Modifier.fillMaxWidth(), onClick = onDel)
                Spacer(Modifier.height(24.dp))
        }
    }
}
