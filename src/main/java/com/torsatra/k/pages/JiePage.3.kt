package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.CornerRadius
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Cast

// Copy glyph drawn on a 24-unit grid: a rounded front sheet plus the outline of the sheet behind it.
@Composable
internal fun CopyIcon(onClick: () -> Unit) {
    // The 28dp box gives the 13dp glyph a larger tap area.
    Box(
        modifier = Modifier.size(28.dp).tapNoIndication { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(13.dp)) {
            // Coordinates below are in grid units; on the 13dp canvas one unit is about 0.54dp, so
            // the glyph scales with the canvas size.
            val s = size.width / 24f
            val sw = 1.7f * s
            drawRoundRect(KY_DIM2, topLeft = Offset(9f * s, 9f * s), size = Size(11f * s, 11f * s), cornerRadius = CornerRadius(2f * s), style = Stroke(width = sw))
            drawLine(KY_DIM2, start = Offset(5f * s, 15f * s), end = Offset(5f * s, 7f * s), strokeWidth = sw)
            // This quarter arc centred at (7,7) with radius 2 joins the vertical line ending at
            // (5,7) to the horizontal line starting at (7,5), rounding the back sheet's corner.
            drawArc(KY_DIM2, startAngle = 180f, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(5f * s, 5f * s), size = Size(4f * s, 4f * s), style = Stroke(width = sw))
            drawLine(KY_DIM2, start = Offset(7f * s, 5f * s), end = Offset(15f * s, 5f * s), strokeWidth = sw)
        }
    }
}

@Composable
private fun RecapCard(cast: Cast) {
    // Nothing to show until the session has a context.
    val ctx = Session.ctx ?: return
    // The same shape goes to both clip and glassMaterial so their edges line up.
    val shape = RoundedCornerShape(Skin.rCard)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .glassMaterial(shape),
    ) {
        Recap(ctx, cast)
    }
}
