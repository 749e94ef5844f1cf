/*
 * Draws one picker row for the item at the given index, showing its label (the pair's second
 * value) and marking it chosen when its first value equals sel. Tapping the row passes kind and
 * that first value to applyPick.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp

class AskPickerItem(
    private val items: List<Pair<String, String>>,
    private val sel: String,
    private val kind: String
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val opt = items[index]
        // Matching by the first value means duplicate keys in items would all render as chosen.
        val chosen = opt.first == sel
        Row(
            Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (chosen) Color(0.059f, 0.063f, 0.075f, 0.1f) else Color.Transparent)
                .tapNoIndication { applyPick(kind, opt.first) }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                opt.second,
                fontSize = 14f, fontWeight = if (chosen) 500 else 400,
                color = if (chosen) KY_ACCENT else KY_INK,
                lineHeight = 22f
            )
            // The weighted spacer takes the leftover width, pushing the check mark to the right
            // edge.
            Spacer(Modifier.weight(1f))
            if (chosen) Text(
                "✓", fontSize = 13f, color = KY_ACCENT, lineHeight = 20f
            )
        }
    }
}
