package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.expandVertically
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.shrinkVertically
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.stripB

@Composable
internal fun EvGroup(block: Block) {
    // A block opens only while its n is in the shared EvOpen.set and it is not disabled, so a
    // disabled block stays collapsed even if its n is still in the set.
    val expanded = (block.n in EvOpen.set) && !block.disabled
    Column(Modifier.fillMaxWidth()) {
        // Keyed on expanded so the lambda sees the current state; keyed on block alone, a stale
        // expanded would make every tap repeat the same add or remove.
        val onClick = remember(block, expanded) {
            {
                if (!block.disabled) {
                    // EvOpen.set is replaced with a new set, not changed in place, and is keyed by
                    // n, so blocks that share an n open and close together.
                    EvOpen.set = if (expanded) {
                        EvOpen.set - block.n
                    } else {
                        EvOpen.set + block.n
                    }
                }
            }
        }
        // Header row; tapping toggles the group unless it is disabled.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .tapNoIndication(onClick).padding(start = 10.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name glyph (fixed width).
            Text(block.n, Modifier.width(18.dp), fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(block.t, fontSize = 12.5f, color = if (block.disabled) KY_DIM2 else KY_INK,
                    fontWeight = 500, lineHeight = 19f)
                // The description line is left out when d is empty, so the header does not get a
                // blank line.
                if (block.d.isNotEmpty()) {
                    Text(block.d, fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                }
            }
            if (block.disabled) {
                // Reserved seat — no body, no toggle.
                Text("未开放", fontSize = 10f, color = KY_DIM2, lineHeight = 16f)
            } else {
                Text(block.items.size.toString() + " 条", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
                Spacer(Modifier.width(6.dp))
                Text(if (expanded) "▾" else "▸", fontSize = 11f, color = KY_DIM2, lineHeight = 16f)
            }
        }

        // Expanding list of labelled items, indented under the header.
        // Animated expand/collapse (slide + fade).
        Box(Modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // The enclosing Box clips to its bounds so content cannot draw outside it while the
            // height animates. On exit the fade (120ms) ends before the shrink (180ms), so the
            // content is gone before the height finishes collapsing.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(animationSpec = tween(220, easing = KY_EASE_OUT)) +
                    fadeIn(animationSpec = tween(160)),
                exit = shrinkVertically(animationSpec = tween(180, easing = KY_EASE_IN)) +
                    fadeOut(animationSpec = tween(120))
            ) {
                // The 28dp start indent is the header's 10dp padding plus the 18dp name glyph,
                // which lines item labels up under the title column.
                Column(Modifier.fillMaxWidth().padding(start = 28.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (item in block.items) {
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Labels at one fixed width.
                            Text(item.lb, Modifier.width(58.dp), fontSize = 10.5f, color = KY_DIM2, lineHeight = 18f)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(stripB(item.tx), fontSize = 11f, color = KY_DIM, lineHeight = 18f)
                            }
                        }
                    }
                }
            }
        }

        // The divider starts 10dp in, matching the header's start padding.
        Box(Modifier.fillMaxWidth().padding(start = 10.dp).height(1.dp)
            .background(veil(0.16f)))
    }
}
