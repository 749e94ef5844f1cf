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
private fun EvGroup(block: Block) {
    val meta = gradeMeta(block.n)
    val drift = pickDrift(block, Session.historyRecords)
    val name = when {
        block.n.contains("\u7279\u64d2") || block.n.contains("\u7279\u62e9") -> "\u4e0b\u8def\u7559\u53c2\u8003\u70b9"
        !drift.isDash() && !BlockKindMap.kindOf(block.t).isDash() -> BlockKindMap.kindOf(block.t)
        else -> block.t
    }
    // Compares against the same literal as the first branch of the name selection, so the two must
    // stay identical.
    val isGuide = name == "\u4e0b\u8def\u7559\u53c2\u8003\u70b9"
    // Only guide groups get a preset drift and a percentage override. The override stays null when
    // Session.t is null.
    val evidence = evidenceFromPicked(
        title = block.t,
        summary = block.h,
        bids = block.ids,
        pickedDrift = if (isGuide) "\u53bb\u7894 " else null,
        pctOverride = if (isGuide) Session.t?.let { pickTouchPct(it) } else null
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(KY_LIST_BG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            val title = "\u00b7 ${evidence.name} \u00b7"
            val color = KY_ACCENT
            Text(title, null, 12.0F, color, 0, false, 0.0F, 18.0F, 1, null)
            Spacer(Modifier.width(10.dp))
            val ky_INK2 = KY_INK2
            Text(evidence.ask, Modifier.weight(1.0F), 12.5F, ky_INK2, 0, false, 0.0F, 20.0F, 0, null)
            Spacer(Modifier.width(10.dp))
            LiftPill(meta)
        }
        evidence.readings.forEachIndexed { index, reading ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    reading,
                    null,
                    12.0F,
                    KY_INK2,
                    0,
                    false,
                    16.8F,
                    0.0F,
                    0,
                    TextUtil.deepFontFamily()
                )
            }
            // Dividers go only between readings, never after the last one. An empty list draws
            // none.
            if (index < evidence.readings.size - 1) {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(KY_LINE.copy(alpha = 0.45f))
                )
            }
        }
        Text(
            evidence.note,
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 13.dp),
            11.0F,
            KY_INK3,
            0,
            false,
            0.0F,
            18.0F,
            0,
            null
        )
    }
}

@Composable
private fun LiftPill(meta: GradeMeta) {
    val shape = RoundedCornerShape(20.dp)
    // The sign alone chooses the prefix, and abs drops the value's own sign. For example, sign -1
    // with value -5 shows the prefix followed by "5%".
    val source = if (meta.sign >= 0) "+${meta.value}%" else "\u2212${Math.abs(meta.value)}%"
    Box(
        modifier = Modifier
            .height(22.dp)
            .clip(shape)
            .border(1.dp, meta.color.copy(alpha = 0.60000002f), shape),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            source,
            Modifier.padding(horizontal = 10.dp),
            10.5f,
            meta.color,
            0,
            false,
            0.0F,
            20.0F,
            0,
            TextUtil.deepFontFamily()
        )
    }
}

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
            Text("▶", Modifier.graphicsLayer { rotationZ = if (evidenceOpen) 90.0F else 0.0F }, 11.0F, ky_DIM2, 0, false, 0.0F, 20.0F, 0, null)
            Spacer(Modifier.width(14.dp))
            Text("断卦依据", null, 14.0F, 0L, 500, false, 0.0F, 26.0F, 0, null)
            Spacer(Modifier.width(13.dp))
            // Groups with n == "I" are left out here and again in the list below, so the header
            // count always matches the number of groups shown. Both filters must change together.
            val count = blocks.count { it.n != "I" }
            Text("$count 组", null, 11.5F, KY_DIM2, 0, false, 0.0F, 24.0F, 0, null)
            Spacer(Modifier.weight(1.0F))
            val status = if (evidenceOpen) "收起" else "点开看"
            Text(status, null, 11.5F, KY_DIM2, 0, false, 0.0F, 24.0F, 0, null)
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
