package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput

internal const val BG_H = 92f
internal const val DT_H = 192f

// ─── 取卦入口 ───
// mode → 说明文案
private val MODE_HINT = mapOf(
    "clock" to "时间取数",
    "time"  to "月日时",
    "num"   to "报数",
)
internal val CAST_LB = mapOf(
    "clock" to "当前时间自动取数（时 · 分十位 · 分个位）",
    "time"  to "日期（公历，自动换算农历）· 起卦时辰",
    "num"   to "随口报三个数（1–9，可重复）· 起卦时辰",
)
// 分类可选项：id → 名称。
internal val CAT_OPTS: List<Pair<String, String>> = listOf(
    "auto"     to "事类·自动",
    "marriage" to "婚姻 · 感情",
    "preg"     to "求子 · 孕产",
    "money"    to "财运 · 投资 · 借贷",
    "work"     to "工作 · 事业 · 选择",
    "ill"      to "疾病 · 健康 · 灾祸",
    "lost"     to "失物 · 寻人",
    "travel"   to "出行 · 行人",
    "law"      to "官司 · 是非 · 骗局",
    "exam"     to "考试 · 比赛 · 名次",
    "weather"  to "天气 · 天象",
)

// 胶囊动画曲线：位置 / 宽度（宽度带一点回弹）。
private val EASE_PILL_L = CubicBezierEasing(0.3f, 0.9f, 0.25f, 1f)
private val EASE_PILL_W = CubicBezierEasing(0.2f, 1.28f, 0.4f, 1f)

@Composable
fun Modifier.tapSwallow(onTap: () -> Unit = {}): Modifier {
    val cur = rememberUpdatedState(onTap)
    // Keyed on Unit, so the gesture coroutine is not restarted on recomposition; the latest onTap
    // is read through cur instead.
    return this.pointerInput(Unit) {
        detectTapGestures(onTap = { cur.value() })
    }
}

// 无波纹点按：按下时轻微缩小、变淡。
@Composable
fun Modifier.tapNoIndication(onTap: () -> Unit): Modifier {
    val cur = rememberUpdatedState(onTap)
    var pressed by remember { mutableStateOf(false) }

    // Press shrinks in 90 ms and release recovers in 130 ms, so feedback appears fast and settles
    // slower.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = tween(
            durationMillis = if (pressed) 90 else 130,
            easing = KY_EASE_OUT,
        )
    )
    // 按下时轻轻淡下，保持"无波纹"的安静反馈。
    val alpha by animateFloatAsState(
        targetValue = if (pressed) 0.82f else 1f,
        animationSpec = tween(
            durationMillis = if (pressed) 90 else 130,
            easing = KY_EASE_OUT,
        )
    )
    return this
        .graphicsLayer {
            // Reading scale and alpha inside the graphicsLayer block lets animation frames update
            // the layer without recomposing the caller.
            scaleX = scale
            scaleY = scale
            this.alpha = alpha
        }
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    pressed = true
                    try {
                        awaitRelease()
                    } finally {
                        // awaitRelease throws when the gesture is cancelled, so the reset must sit
                        // in finally or the item stays shrunk and faded.
                        pressed = false
                    }
                },
                onTap = { cur.value() },
            )
        }
}

@Composable
fun Modifier.tapPressable(onPress: (Boolean) -> Unit, onTap: () -> Unit): Modifier {
    val cp = rememberUpdatedState(onPress)
    val ct = rememberUpdatedState(onTap)
    return this.pointerInput(Unit) {
        detectTapGestures(
            onPress = {
                cp.value(true)
                try {
                    awaitRelease()
                } finally {
                    // onPress(false) follows every onPress(true), whether the gesture ends in
                    // release or cancellation.
                    cp.value(false)
                }
            },
            onTap = { ct.value() },
        )
    }
}
