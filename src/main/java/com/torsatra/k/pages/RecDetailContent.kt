/*
 * Renders one stored record, supplied as a string map, into a top-aligned column of labelled
 * sections: question with optional background, the hexagram line with category and time, the
 * recorded reading, and any follow-up thread. Absent keys fall back to empty text or a placeholder
 * instead of failing.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * 记录详情卡片的内容：所问、背景、卦体、当时的断辞与追问。
 */
class RecDetailContent(private val detail: Map<String, String>) {
    /**
     * As a BoxScope extension, Content can only be called inside a Box content lambda.
     */
    @Composable
    fun BoxScope.Content() {
        val r = detail
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // 所问
            SecLabel("所问")
            Text(text = r["q"] ?: "", fontSize = 13.5f, lineHeight = 23f)
            // A missing "bg" key becomes "", so the whole background block and its spacers are
            // skipped.
            val bg = r["bg"] ?: ""
            if (bg.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = "背景", fontSize = 10.5f, color = KY_DIM2, fontWeight = 600, letterSpacing = 1.2f, lineHeight = 17f)
                Spacer(modifier = Modifier.height(3.dp))
                Text(text = bg, fontSize = 12f, color = KY_DIM, lineHeight = 21f)
            }
            SectionDivider()
            // 卦体
            SecLabel("卦体")
            Text(text = r["gua"] ?: "", fontSize = 13.5f, fontWeight = 600, lineHeight = 23f)
            // A missing "cat" shows the default category; for example, with no "cat" and t = "x"
            // the line reads "事类：通用 · 记于 x".
            Text(text = "事类：${r["cat"] ?: "通用"} · 记于 ${r["t"] ?: ""}", fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
            SectionDivider()
            // 当时的断辞
            SecLabel("当时的断辞")
            val dz = r["duanci"] ?: ""
            // isNotBlank makes a whitespace-only reading show the placeholder, while bg above uses
            // isNotEmpty, so " " would still render there.
            if (dz.isNotBlank()) {
                DocView(raw = dz)
            } else {
                Text(text = "这一卦没出过断辞。", fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
            }
            // 追问（有追问才显示）
            val thread = threadOf(r)
            // The divider and label appear only when threadOf yields entries; the label carries
            // the count, e.g. two pairs give "追问（2）".
            if (thread.isNotEmpty()) {
                SectionDivider()
                SecLabel("追问（${thread.size}）")
                // Destructuring needs each element to provide component1 and component2 (as Pair
                // does); pairs render in the order threadOf returns them.
                for ((q, a) in thread) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(text = "问 · ", fontSize = 12.5f, color = KY_DIM2, lineHeight = 21f)
                        Text(text = q, fontSize = 12.5f, fontWeight = 500, lineHeight = 21f)
                    }
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(text = a, fontSize = 12f, color = KY_DIM, lineHeight = 20f)
                    // This spacer follows every pair, including the last one.
                    Spacer(modifier = Modifier.height(9.dp))
                }
            }
        }
    }
}
