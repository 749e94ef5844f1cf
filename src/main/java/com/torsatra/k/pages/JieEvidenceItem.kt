/*
 * Renders an evidence card as one lazy list item, with 20dp above and 16dp below, and reports the
 * card's measured pixel height into state that the caller owns.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block

internal class JieEvidenceItem(
    val blocks: List<Block>,
    val evidPxState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        // The height is written only when it is positive and differs from the stored value, so
        // zero readings and repeats cause no state write.
        EvidenceCard(blocks) { px ->
            if (px > 0 && px != evidPxState.value) evidPxState.value = px
        }
        Spacer(Modifier.height(16.dp))
    }
}
