/*
 * Shows the follow-up pane as a lazy list item, 20dp below the item above it. FollowPane looks up
 * the current session's record in RecStore and lists its stored question-and-answer thread. It
 * ends with the FollowAsk input. When FollowAsk calls back, a version counter goes up, which
 * reloads the record so a new answer appears without leaving the page.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.Column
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
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Context

internal class JieFollowItem(
    val context: Context,
    val blocks: List<Block>,
    val active: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        FollowPane(context, blocks, active = active)
    }
}

/**
 * 接着问：这一卦记录里已有的追问串，下面是追问输入（FollowAsk）。问答记在记录的 thread 里，
 * 追问的上下文由 followUpUser 从这条记录重算。
 */
@Composable
internal fun FollowPane(context: Context, blocks: List<Block>, active: Boolean) {
    val id = Session.recId
    // Bumped after each answer is stored, so the record is read again.
    val ver = remember { mutableStateOf(0) }
    // The lookup is remembered under the keys id and ver, so it runs again only when one of them
    // changes, for example when ver goes from 0 to 1. If no record has a matching id, the pane
    // returns early and draws nothing.
    val r = remember(id, ver.value) { RecStore.loadRaw().firstOrNull { it["id"] == id } } ?: return
    val shape = RoundedCornerShape(Skin.rCard)
    Column(Modifier.fillMaxWidth().clip(shape).glassMaterial(shape).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text("接着问", fontSize = 14f, fontWeight = 500, lineHeight = 22f)
        Spacer(Modifier.height(8.dp))
        // Each pair from threadOf is drawn as a "问 · " row holding the question, then the dimmer
        // answer below it, with 9dp before the next pair.
        for ((q, a) in threadOf(r)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("问 · ", fontSize = 12.5f, color = KY_DIM2, lineHeight = 21f)
                Text(q, fontSize = 12.5f, fontWeight = 500, lineHeight = 21f)
            }
            Spacer(Modifier.height(3.dp))
            Text(a, fontSize = 12f, color = KY_DIM, lineHeight = 20f)
            Spacer(Modifier.height(9.dp))
        }
        // The callback changes the remember key on the record lookup, which forces RecStore to be
        // read again.
        FollowAsk(r) { ver.value++ }
    }
}
