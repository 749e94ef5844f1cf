/*
 * Renders one card in a lazy list as a rounded, glass-styled column: an animated ring display, a
 * thin divider, an info section built from the context and cast, then a button. The ring fades and
 * grows in when the card first composes. A remembered flag flips to true inside a launched effect.
 * That change animates a progress value from 0 to 1 over 720 ms, which drives the ring's alpha and
 * scale. The button hands control back to the caller through onNext.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context

@Composable
fun LazyItemScope.GuaContentItem(
    cast: Cast,
    active: Boolean,
    context: Context,
    onNext: () -> Unit
) {
    val cardShape = RoundedCornerShape(Skin.rCard)
    // clip comes before glassMaterial so that whatever glassMaterial draws stays inside the same
    // rounded card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .glassMaterial(cardShape)
            .padding(top = 13.dp, bottom = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // remember keeps the flag across recompositions. When the lazy list disposes this item
            // and later recomposes it, the flag starts at false again and the reveal replays.
            val shown = remember { mutableStateOf(false) }
            // Trigger the reveal animation once the item enters composition
            LaunchedEffect(Unit) { shown.value = true }
            val ph by animateFloatAsState(
                targetValue = if (shown.value) 1f else 0f,
                animationSpec = tween(720, 0, KY_EASE_OUT)
            )
            Box(
                modifier = Modifier.graphicsLayer {
                    alpha = ph
                    // Scale runs linearly from 0.94 to 1, e.g. ph 0.5 gives 0.94 + 0.03 = 0.97.
                    scaleX = 0.94f + ph * 0.06f
                    scaleY = 0.94f + ph * 0.06f
                },
                contentAlignment = Alignment.TopStart
            ) {
                // cast.gi needs at least three entries, or this index throws.
                val hexRing = cast.gi[2]
                WalkRing(hexRing, cast.gi, active)
            }
        }
        Spacer(Modifier.height(16.dp))
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        // This section centers its content horizontally, while the outer column aligns its
        // children to the start.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 26.dp, top = 28.dp, end = 26.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            GuaInfo(context, cast)
        }
        Spacer(Modifier.height(24.dp))
        Box(
            modifier = Modifier.padding(horizontal = 15.dp),
            contentAlignment = Alignment.TopStart
        ) {
            PrimaryButton("看断辞 · 结果 →", onNext)
        }
    }
}
