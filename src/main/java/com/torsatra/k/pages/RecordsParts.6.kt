package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
internal fun RecDetail(map: Map<String, String>, onAction: () -> Unit, onBack: () -> Unit, onReview: () -> Unit = {}) {
    // A missing "id" or "fb" becomes an empty string before it is passed on.
    val id = map["id"] ?: ""
    val fb = map["fb"] ?: ""
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.height(30.dp)
                .clip(RoundedCornerShape(15.dp))
                .tapNoIndication(onBack)
                .padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
                Text("‹ 返回列表", fontSize = 12f, color = KY_DIM, lineHeight = 18f)
            }
            Spacer(Modifier.weight(1f))
            Text("复盘", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        // weight(1f) gives the list whatever height is left below the header and divider. Its
        // single item scrolls as one block.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            item { RecDetailItemContent(map, id, fb, onAction, onReview, onBack) }
        }
    }
}

@Composable internal fun SecLabel(s: String) = Text(s, fontSize = 11f, color = KY_INK.copy(alpha = 0.72f), fontWeight = 600, letterSpacing = 1.2f, lineHeight = 18f, modifier = Modifier.padding(bottom = 6.dp))

/* ─── 【预测】纯文字流水 ─── */

@Composable
private fun RecordRowH(t: String, q: String, dt: String, w: Int) {
    // The time column appears only when w is 600 or more. Narrower widths never show dt, even when
    // it is set.
    val rightIsTime = w >= 600
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank q falls back to t, which is drawn without the semi-bold weight.
            if (q.isNotBlank()) {
                Text(q, fontSize = 13f, color = KY_INK, maxLines = 1, fontWeight = 600)
            } else {
                Text(t, fontSize = 13f, color = KY_INK, maxLines = 1)
            }
        }
        if (rightIsTime && dt.isNotEmpty()) {
            // Keeps only the text before the first space or 'T', so "A B" and "ATB" both show "A".
            // If neither character occurs, the whole string is shown.
            var b = ""; for (ch in dt) { if (ch == ' ' || ch == 'T') break; b += ch }
            Text(b, fontSize = 10.5f, color = KY_DIM2)
        }
    }
    // The divider follows every row, including the last.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}

internal var rLen = 0
internal var rCh = 0
internal var rFlopUid = ""
internal var rRid = ""
internal var rFb = ""
