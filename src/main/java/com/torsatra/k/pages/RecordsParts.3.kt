package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

// The trash page lays out a header row with a back button and a title, then
// either an empty-state text or the trashed records, newest first.
@Composable
internal fun RecordsTrashPage(
    list: List<Map<String, String>>,
    onBack: () -> Unit,
    onItemClick: () -> Unit,
) {
    // Remembered before the empty check, so the same scroll state is kept when the list switches
    // between empty and non-empty.
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 49.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The whole 44dp box takes the press, not just the glyph.
            Box(
                modifier = Modifier.size(44.dp).recordRowPress(onBack),
                contentAlignment = Alignment.Center,
            ) { RecordDrawerGlyph("back") }
            Text(text = "回收站", fontSize = 18f, fontWeight = 500, lineHeight = 28f)
        }
        if (list.isEmpty()) {
            Text(
                text = "回收站是空的。删掉的卦例会先留在这里，可以还原。",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
                fontSize = 12f, color = KY_DIM2, lineHeight = 22f,
            )
        } else {
            // weight(1f) gives the list only the height left under the header, so it scrolls
            // inside it.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            ) {
                // Keys carry the reversed index so records without an id stay unique.
                list.asReversed().forEachIndexed { i, r ->
                    val id = r["id"].orEmpty()
                    // The key includes the reversed index, so adding a record shifts every key and
                    // rows lose their per-item state.
                    item("trash-$i-$id") {
                        // Every row gets the same argument-less callback.
                        RecordsTrashItem(id, r, onItemClick)
                    }
                }
                // The unkeyed trailing spacer keeps the last record 24dp off the bottom edge.
                item { Spacer(modifier = Modifier.height(24.dp)) }
            }
        }
    }
}
