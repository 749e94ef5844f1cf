package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

// One settings data row (two texts, an optional hint and a button), followed by a divider line.
@Composable
internal fun SetDataRow(
    title: String,
    desc: String,
    count: String,
    canExport: Boolean,
    onExport: () -> Unit,
    importLabel: String = "导出",
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the title column all width left after the count, so the count sits at
            // the right edge and long titles wrap instead of pushing it out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontSize = 13.5f, fontWeight = 500, lineHeight = 22f)
                Text(desc, fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
            }
            // An empty count also drops the 8dp spacer, so no stray gap is left at the right.
            if (count.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(count, fontSize = 11.5f, color = KY_DIM2, lineHeight = 20f)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Disabled while there is nothing to export.
            SetBtn(importLabel, enabled = canExport, onClick = onExport)
        }
    }
    // The divider is outside the padded column, so the 10dp bottom padding sits above the line.
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}
