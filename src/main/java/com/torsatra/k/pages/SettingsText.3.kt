package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * 数据操作行：左侧标题与说明，右侧操作按钮，底部分隔线
 */
@Composable
internal fun DataActionRow(label: String, desc: String, btnLabel: String, btnHl: Boolean, onTap: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, fontSize = 13.5f, fontWeight = 500, lineHeight = 22f)
            Text(desc, fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
        }
        Spacer(Modifier.width(8.dp))
        // Fixed 76dp width keeps the buttons of stacked rows lined up in one column.
        SetBtn(btnLabel, false, btnHl, true, true, Modifier.width(76.dp), true, onTap)
    }
    // Drawn after the Row, outside its vertical padding, so the divider spans the full width under
    // each row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}

// ------------------------------------------------------------------
//  关于页面
// ------------------------------------------------------------------
@Composable
fun AboutPage() {
    // State is held here, above the lazy item, so it is kept even if the item leaves composition
    // while scrolled away.
    val scope = rememberCoroutineScope()
    val isChecking = remember { mutableStateOf(false) }
    val checkMessage = remember { mutableStateOf("") }
    val updateItem = remember { mutableStateOf<UpdItem?>(null) }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        item {
            AboutPageContent(
                scope = scope,
                busy = isChecking,
                ready = updateItem,
                msg = checkMessage
            )(this)
        }
    }
}
