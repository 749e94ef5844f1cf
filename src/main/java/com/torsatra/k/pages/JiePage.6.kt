package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.animation.expandVertically
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.shrinkVertically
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
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block

@Composable
fun EvidenceCard(blocks: List<Block>, onHeightChanged: (Int) -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Read once per composition, so the arrow rotation, the status label, the visibility and the
    // tap toggle all use the same value.
    val evidenceOpen = Session.evidenceOpen
    val modifier = Modifier.fillMaxWidth().clip(shape).glassMaterial(shape)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .onGloballyPositioned { onHeightChanged(it.size.height) }
                .tapNoIndication { Session.evidenceOpen = !evidenceOpen }
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            val ky_DIM2 = KY_DIM2
            Text("▶", Modifier.graphicsLayer { rotationZ = if (evidenceOpen) 90.0F else 0.0F }, 11.0F, ky_DIM2, 400, false, 0.0F, 20.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.width(14.dp))
            Text("断卦依据", Modifier, 14.0F, KY_INK, 500, false, 0.0F, 26.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.width(13.dp))
            // Groups with n == "I" are left out here and again in the list below, so the header
            // count always matches the number of groups shown. Both filters must change together.
            val count = blocks.count { it.n != "I" }
            Text("$count 组", Modifier, 11.5F, KY_DIM2, 400, false, 0.0F, 24.0F, Int.MAX_VALUE, null)
            Spacer(Modifier.weight(1.0F))
            val status = if (evidenceOpen) "收起" else "点开看"
            Text(status, Modifier, 11.5F, KY_DIM2, 400, false, 0.0F, 24.0F, Int.MAX_VALUE, null)
        }
        // Clips the expanding content so it does not draw past the card while the height animates.
        Box(modifier = Modifier.fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // Each fade is shorter than its size change (200 vs 280 on enter, 160 vs 220 on exit),
            // so opacity settles before the height does.
            AnimatedVisibility(
                visible = evidenceOpen,
                enter = expandVertically(animationSpec = tween(durationMillis = 280, easing = KY_EASE_OUT)) +
                    fadeIn(animationSpec = tween(durationMillis = 200)),
                exit = shrinkVertically(animationSpec = tween(durationMillis = 220, easing = KY_EASE_IN)) +
                    fadeOut(animationSpec = tween(durationMillis = 160))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    blocks.filter { it.n != "I" }.forEach { block -> EvGroup(block) }
                }
            }
        }
    }
}
