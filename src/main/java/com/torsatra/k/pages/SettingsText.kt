package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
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
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.semantics.Role
import com.tencent.kuikly.compose.ui.semantics.clearAndSetSemantics
import com.tencent.kuikly.compose.ui.semantics.onClick
import com.tencent.kuikly.compose.ui.semantics.role
import com.tencent.kuikly.compose.ui.semantics.selected
import com.tencent.kuikly.compose.ui.semantics.semantics
import com.tencent.kuikly.compose.ui.unit.dp

// Settings — Skin page + shared helpers.

// -- Skin ----------------------------------------------
@Composable fun SkinPage() {
    // The whole settings column is a single lazy item, so the list only provides scrolling.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        item { with(SettingsTextItemContent) { invoke() } }
    }
}
@Composable internal fun SkinTile(d: SkinDef) {
    // Only the tile whose key equals Skin.cur shows the check and is announced as selected, so at
    // most one tile is selected when keys are unique.
    val cur = d.key == Skin.cur
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(veil(0.42f))
        .semantics(mergeDescendants = true) {
            this.role = Role.RadioButton
            this.selected = cur                     // TalkBack announces selected / not selected
            // Returning true marks the action as handled. Both this and the tap below call
            // Skin.apply, so touch and TalkBack take the same path.
            onClick { Skin.apply(d.key); true }     // whole card is one tap (TalkBack double-tap)
        }
        .tapNoIndication { Skin.apply(d.key) }) {
        // mini splash preview: background, accent ticker and surface card
        Box(Modifier.fillMaxWidth().height(59.dp).background(d.bg)) {
            // The preview is drawn from the skin's own colours, so it needs no separate image per
            // skin apart from the thumbnail.
            Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 9.dp)) {
                Box(Modifier.width(23.dp).height(2.dp).background(d.accent))    // accent ticker
                Spacer(Modifier.height(7.dp))
                Column(Modifier.width(54.dp).height(31.dp).clip(RoundedCornerShape(5.dp))   // surface + ink + rule
                        .background(d.surface).border(0.5.dp, d.line2, RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 6.dp)) {
                    Box(Modifier.width(14.dp).height(2.dp).background(d.ink))
                    Spacer(Modifier.height(5.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(d.line2))
                }
            }
            // splash thumbnail at the right edge
            Image(painter = rememberAsyncImagePainter("assets://splash-orbit/${d.key}/north.png"),
                  contentDescription = null,
                  modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp).size(61.dp, 48.dp))
        }
        // name + tag + check
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 takes the width left over, which keeps the check pinned to the right edge
            // even with long names.
            Column(Modifier.weight(1f)) {
                Text(d.name, fontSize = 13f, fontWeight = 600, lineHeight = 19f)
                Text(d.tag, fontSize = 10.5f, lineHeight = 15f, color = KY_DIM2)
            }
            // A 10dp corner on a 19dp box is more than half its size, so the badge draws as a
            // circle.
            if (cur) Box(Modifier.size(19.dp).clip(RoundedCornerShape(10.dp))
                        .background(KY_ACCENT_BG).clearAndSetSemantics {},   // hidden from TalkBack; the card carries the selection state
                    contentAlignment = Alignment.Center) {
                Text("✓", fontSize = 12f, fontWeight = 700, color = KY_ACCENT, lineHeight = 16f)
            }
        }
    }
}
