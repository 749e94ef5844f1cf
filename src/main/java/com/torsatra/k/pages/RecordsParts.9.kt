package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.PI

/**
 * Dimensions sum to 13dp: 9dp ring at top start plus a 5dp handle at bottom end. Corner radius 5dp
 * exceeds half of 9dp, so the ring clips to a circle.
 */
@Composable
internal fun SearchGlyph() {
    Box(modifier = Modifier.size(13.dp)) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(1.2f.dp, KY_DIM2, RoundedCornerShape(5.dp))
                .align(Alignment.TopStart)
        )
        Box(
            modifier = Modifier
                .size(width = 1.2f.dp, height = 5.dp)
                .align(Alignment.BottomEnd)
                .graphicsLayer { rotationZ = -45f }
                .background(KY_DIM2)
        )
    }
}

@Composable
internal fun GearIcon(color: Color, iconSize: Dp = 11.dp) {
    Canvas(modifier = Modifier.size(iconSize), onDraw = {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val r  = size.width / 2f
        // 8 short ticks radiating from centre
        for (i in 0 until 8) {
            // Degrees to radians, e.g. i = 2 gives 90° = π/2.
            val angle = i * 45.0 * PI / 180.0
            val cos = kotlin.math.cos(angle).toFloat()
            val sin = kotlin.math.sin(angle).toFloat()
            drawLine(
                color       = color,
                start       = Offset(cx + cos * r * 0.52f, cy + sin * r * 0.52f),
                end         = Offset(cx + cos * r * 0.96f, cy + sin * r * 0.96f),
                strokeWidth = r * 0.22f
            )
        }
        // centre hub ring
        drawCircle(color, radius = r * 0.42f, center = Offset(cx, cy),
            style = Stroke(width = r * 0.30f))
    })
}
