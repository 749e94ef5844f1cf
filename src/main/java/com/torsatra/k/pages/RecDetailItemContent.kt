/*
 * Renders the detail view of one stored record inside a lazy list item. Feedback and delete
 * buttons write through RecStore and then call onChange so the caller can refresh detail and fb.
 * The note field saves on each edit. The review and follow-up sections appear only when the
 * record's values allow them.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RecDetailItemContent(
    detail: Map<String, String>,
    id: String,
    fb: String,
    onChange: () -> Unit,
    onRuleWritten: () -> Unit,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // —— 当时那一占 ——
        SelectableCardText(
            listOf(detail, Session.recordsOpen),
            content = { with(RecDetailContent(detail)) { Content() } }
        )
        SectionDivider()
        // —— 是否验证 —— 让人自己对这个卦的解释打个钩 ——
        SecLabel("是否应验")
        Text("这一卦的断辞（连追问一起）算不算应验", fontSize = 10.5f, color = KY_DIM2, lineHeight = 17f)
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button whose value equals fb gets primary style and a check mark. Tapping saves
            // through RecStore.setFb before calling onChange.
            SetBtn(label = if (fb == "对") "应验 ✓" else "应验", primary = fb == "对", onClick = { RecStore.setFb(id, "对"); onChange() })
            Spacer(modifier = Modifier.width(8.dp))
            SetBtn(label = if (fb == "错") "没应验 ✓" else "没应验", primary = fb == "错", onClick = { RecStore.setFb(id, "错"); onChange() })
            Spacer(modifier = Modifier.weight(1f))
            // The record is deleted first, then onChange refreshes the caller, then onBack leaves
            // this view.
            SetBtn(label = "删掉这则", danger = true, onClick = {
                RecStore.del(id); onChange(); onBack()
            })
        }

        Spacer(modifier = Modifier.height(12.dp))
        SetLabel("实际情况")
        // A missing "note" key shows as an empty field. Each edit is saved by RecStore.setNote
        // without calling onChange.
        SetField(
            value = detail["note"] ?: "",
            onChange = { RecStore.setNote(id, it) },
            placeholder = "实际结果如何？会用来复盘。",
        )

        // 没应验才出现复盘
        if (fb == "错") {
            // This section shows only when fb is exactly "错". Any other value, including an empty
            // one, hides it. RvArea reports completion through onRuleWritten.
            Spacer(modifier = Modifier.height(14.dp))
            SetLabel("复盘")
            RvArea(r = detail, onChange = onChange, onDone = onRuleWritten)
        }
        SectionDivider()

        // —— 接着问 —— 只在这一卦真有断辞（模型给的）时才让往下追问
        if (detail["ans"] == "model") {
            // This section needs detail["ans"] to equal "model". A missing key reads as null and
            // takes the else branch.
            SecLabel("接着问")
            FollowAsk(r = detail, onChange = onChange)
        } else {
            SecLabel("接着问")
            Text("用模型解过这一卦之后，这里就能接着问。", fontSize = 10.5f, color = KY_DIM2, lineHeight = 18f)
        }
        Spacer(modifier = Modifier.height(28.dp))
    }
}
