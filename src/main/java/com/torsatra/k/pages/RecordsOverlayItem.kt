/*
 * Renders one tappable row of a records list, built from a string map keyed by "id", "rule", "at"
 * and "gua". The row shows the rule text, or a placeholder when it is blank, above a caption line.
 * Pressing the row passes its id to ruleId through the lambda given to recordRowPress.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

internal class RecordsOverlayItem(
    private val r: Map<String, String>,
    private val ruleId: MutableState<String>,
    private val idx: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A missing "id" writes an empty string into ruleId rather than leaving the previous
        // value.
        Column(
            modifier = Modifier.fillMaxWidth()
                .recordRowPress({ ruleId.value = r["id"] ?: "" })
                .padding(horizontal = 10.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = (r["rule"] ?: "").ifBlank { "未填写准则" }, fontSize = 13f, fontWeight = 500, lineHeight = 21f, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            // idx is zero-based, so it is shown plus one, and the gua segment is added only when
            // it is non-empty. For example, idx 0 with at "x" and no gua gives "第 1 条 · x".
            Text(
                text = "第 ${idx + 1} 条 · ${r["at"] ?: ""}${if ((r["gua"] ?: "").isNotEmpty()) " · ${r["gua"]}" else ""}",
                fontSize = 10f, color = KY_DIM2, lineHeight = 16f,
            )
        }
        // This spacer sits outside the Column, so it adds a gap below each row.
        Spacer(Modifier.height(4.dp))
    }
}
