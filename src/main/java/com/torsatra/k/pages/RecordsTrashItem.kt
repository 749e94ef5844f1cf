/*
 * Renders one row of the trash list and handles restoring a record or deleting it for good, using
 * the shared RecDrawer fields trashMenuId and trashConfirmId. Each field holds a single id, so at
 * most one row shows its menu and at most one shows its confirmation at a time. The more button
 * opens the menu, the menu's delete button moves that id into trashConfirmId, and only the confirm
 * button calls RecStore.purge. Restore and purge both call onChanged afterwards.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
fun LazyItemScope.RecordsTrashItem(id: String, record: Map<String, String>, onChanged: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 9.dp, top = 7.dp, end = 0.dp, bottom = 7.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                recordQuestion(record),
                Modifier.weight(1f),
                fontSize = 13f, fontWeight = 500, maxLines = 2, lineHeight = 21f
            )
            if (id.isNotBlank()) {
                Box(
                    modifier = Modifier.height(44.dp).recordRowPress({ RecDrawer.trashMenuId = ""; RecDrawer.trashConfirmId = ""; RecStore.restore(id); onChanged() })
                        .padding(horizontal = 9.dp),
                    contentAlignment = Alignment.Center
                ) { Text("还原", fontSize = 12f, color = KY_DIM, lineHeight = 19f) }
                Box(
                    modifier = Modifier.size(42.dp).recordRowPress({
                        RecDrawer.trashConfirmId = ""
                        // Tapping more on the row whose menu is open closes it. On another row it
                        // moves the menu there: with trashMenuId "a" and id "b" the result is "b".
                        // Any pending confirmation is dropped first.
                        RecDrawer.trashMenuId = if (RecDrawer.trashMenuId == id) "" else id
                    }),
                    contentAlignment = Alignment.Center
                ) { RecordDrawerGlyph("more") }
            }
        }
        // 两步确认：先从菜单进入确认，再点确认才彻底删除
        if (id.isNotBlank() && RecDrawer.trashConfirmId == id) {
            Column(modifier = Modifier.fillMaxWidth().padding(start = 9.dp, bottom = 11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("彻底删除后无法恢复。", fontSize = 11.5f, color = KY_DIM2, lineHeight = 19f)
                Spacer(Modifier.height(7.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    SetBtn("取消", small = true) { RecDrawer.trashConfirmId = "" }
                    Spacer(Modifier.width(7.dp))
                    SetBtn("确认彻底删除", danger = true, small = true) {
                        // Clearing the confirmation before purging stops trashConfirmId from
                        // naming a record that is gone.
                        RecDrawer.trashConfirmId = ""
                        RecStore.purge(id)
                        onChanged()
                    }
                }
            }
        } else if (id.isNotBlank() && RecDrawer.trashMenuId == id) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = 9.dp, bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                SetBtn("彻底删除…", danger = true, small = true) {
                    RecDrawer.trashMenuId = ""
                    RecDrawer.trashConfirmId = id
                }
            }
        }
    }
}
