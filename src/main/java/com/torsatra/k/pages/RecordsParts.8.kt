package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * Pads to two digits: 5 gives "05", 12 stays "12".
 */
internal fun dayHeaderPad(i: Int): String = if (i < 10) "0$i" else "$i"

/**
 * page is the pager's fractional position, 0 for the first tab and 1 for the second. The
 * indicator's centre is width * (0.5 * page + 0.25), so it sits at 25% of the width on page 0, 50%
 * at page 0.5 and 75% on page 1.
 */
@Composable
internal fun RecordPagerTabs(penalties: Int, page: Float, onTab: (Int) -> Unit) {
    val accent = KY_ACCENT
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Both tabs take weight 1f, so each is half the width; the indicator's 25% and 75%
            // centres depend on this.
            RecTab("\u5366\u4f8b", page < 0.5f, Modifier.weight(1f), onClick = { onTab(0) })
            // Selection flips at the pager's midpoint, so exactly one tab is highlighted at any
            // position.
            RecTab("\u51c6\u5219 $penalties", page >= 0.5f, Modifier.weight(1f), onClick = { onTab(1) })
        }

        // Indicator bar sliding between the two tab centres as the pager moves.
        Canvas(modifier = Modifier.fillMaxWidth().height(2.dp), onDraw = {
            val cx = size.width * (0.5f * page + 0.25f)
            val half = 9.dp.toPx()

            drawLine(
                color = accent,
                start = Offset(cx - half, center.y),
                end = Offset(cx + half, center.y),
                strokeWidth = size.height,
                cap = StrokeCap.Round,
            )
        })
    }
}

@Composable
private fun RecTab(l: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier = modifier.height(42.dp).recordRowPress(onClick), contentAlignment = Alignment.Center) {
        Text(text = l, fontSize = 12.5f, color = when (on) {
            true -> KY_INK
            false -> KY_DIM2
        }, fontWeight = when (on) {
            true -> 500
            false -> 400
        }, lineHeight = 20f)
    }
}
