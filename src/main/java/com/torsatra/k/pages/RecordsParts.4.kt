package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.unit.dp

/** 侧边栏图标（stroke 风格） */
@Composable
internal fun RecordDrawerGlyph(kind: String) {
    val c = KY_DIM
    Canvas(Modifier.size(if (kind == "enter" || kind == "more") 16.dp else 20.dp)) {
        val w = size.width
        // Maps fractions of the canvas to points, so shapes scale with the 16dp or 20dp size. On a
        // 20-unit canvas, p(0.5f, 0.25f) is (10, 5).
        fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)

        // 圆头线段，线宽随画布宽度缩放
        fun stroke(from: Offset, to: Offset) =
            drawLine(c, from, to, size.width * 0.085f, StrokeCap.Round)

        // Any other kind draws nothing but still takes a 20dp square, so a misspelled kind leaves
        // a blank gap.
        when (kind) {
            "more" -> { // ⋮ 三点
                for (y in listOf(0.25f, 0.5f, 0.75f)) {
                    drawCircle(c, radius = w * 0.059f, center = p(0.5f, y))
                }
            }
            "back" -> { // ← 箭头指左
                // All three strokes start at the tip (0.24, 0.5), so the arrow point stays closed.
                stroke(p(0.24f, 0.50f), p(0.80f, 0.50f))
                stroke(p(0.24f, 0.50f), p(0.51f, 0.23f))
                stroke(p(0.24f, 0.50f), p(0.51f, 0.77f))
            }
            "enter" -> { // ▶ 进入：> 形
                stroke(p(0.39f, 0.24f), p(0.65f, 0.50f))
                stroke(p(0.65f, 0.50f), p(0.39f, 0.76f))
            }
        }
    }
}

/** 更多面板菜单项 */
@Composable
internal fun MenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth().height(41.dp)
            .tapNoIndication { onClick() }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            fontSize = 12.5f,
            color = if (danger) Color(0.7f, 0.26f, 0.22f) else KY_INK,
            lineHeight = 20f,
        )
    }
}
