/*
 * Draws a timed full-screen casting effect from shared state. While CastFx.playing is true,
 * CastFxLayer places every element purely from clockMs and the from/to points, so whatever
 * advances clockMs drives the whole sequence. Keyframe tracks are read through
 * interpolateKeyframes under an easing curve. The stages overlap: start ripples from 0 ms, a glow
 * flying to the target from 400 ms, landing rings from 1400 ms, a white core from 1420 ms and six
 * sparks from 1900 ms, while the backing tint fades in over 500 ms and fades out from 2450 ms.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

// Shared state for the cast effect: whether it plays, its elapsed clock in ms,
// and the start and end points of its path.
object CastFx {
    /**
     * While false, nothing is composed and CastFxLayer returns at once.
     */
    var playing by mutableStateOf(false)
    var clockMs by mutableStateOf(0f)
    var fromX by mutableStateOf(540f)
    var fromY by mutableStateOf(2085f)
    var toX by mutableStateOf(540f)
    var toY by mutableStateOf(720f)
}

private val FX_EASE = CubicBezierEasing(0.34f, 0.72f, 0.22f, 1f)
private val GLIDE = KY_EASE_OUT

/**
 * Piecewise keyframe lookup; times must be ascending and the same length as values. Before the
 * first time it returns the first value, past the last time the last value, and otherwise it eases
 * between the surrounding pair. Example: times [0, 0.07, 0.4, 1], values [0, 0, 1, 1] and t = 0.2
 * fall in the 0.07–0.4 segment at fraction ≈ 0.39, and the result is that fraction eased. A
 * zero-length segment jumps straight to its end value.
 */
private fun interpolateKeyframes(
    t: Float,
    times: FloatArray,
    values: FloatArray,
    ease: CubicBezierEasing = FX_EASE
): Float {
    if (t <= times[0]) return values[0]
    for (i in 1 until times.size) {
        if (t <= times[i]) {
            val u = times[i - 1]
            val v = times[i]
            val span = v - u
            val k = ease.transform((if (span <= 0f) 1f else (t - u) / span).coerceIn(0f, 1f))
            return values[i - 1] + (values[i] - values[i - 1]) * k
        }
    }
    return values.last()
}

/**
 * 施法特效层：CastFx 播放时叠加的全屏层。
 * 底色为 KY_BG，前 500ms 渐显，2450ms 起 500ms 内渐隐；
 * 画布上依次绘出：出发点波纹、由出发点飞向落点的光团、落点波纹、落点白核、六向散点。
 */
@Composable
fun CastFxLayer() {
    if (!CastFx.playing) return
    val tMs = CastFx.clockMs
    val dark = KY_BG
    // Tint alpha: tMs 250 gives the eased 0.5 point, 500–2450 holds 1, and 2950 reaches 0. It
    // applies only to the backing box; the canvas shapes carry their own alpha.
    val alpha = when {
        tMs < 500f -> GLIDE.transform((tMs / 500f).coerceIn(0f, 1f))
        tMs < 2450f -> 1f
        else -> 1f - GLIDE.transform(((tMs - 2450f) / 500f).coerceIn(0f, 1f))
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 暗色遮罩，透明度随时间渐显渐隐
        Box(modifier = Modifier.fillMaxSize().background(dark.copy(alpha = alpha)))
        // 绘制 lambda 以 clockMs 为键记忆，时钟推进即重建
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = remember<DrawScope.() -> Unit>(tMs) {
                {
                    val fromX = CastFx.fromX
                    val fromY = CastFx.fromY
                    val toX = CastFx.toX
                    val toY = CastFx.toY
                    // 出发点：3 环依次（0/110/220ms）外扩淡出
                    for (r in 0 until 3) {
                        // Ring r starts r × 110 ms in and lasts 800 ms. Its radius grows from 0.5×
                        // to 1.22× of 28, 42 or 58, while its alpha falls from 0.378 to 0.
                        val rt = (tMs - r * 110f) / 800f
                        if (rt !in 0f..1f) continue
                        val rk = GLIDE.transform(rt)
                        val ring = ((1f - rk) * 0.9f).coerceIn(0f, 1f)
                        drawCircle(
                            color = KY_ACCENT.copy(alpha = ring * 0.42f),
                            radius = floatArrayOf(28f, 42f, 58f)[r] * (0.5f + rk * 0.72f),
                            center = Offset(fromX, fromY),
                            style = Stroke(width = 1.5f)
                        )
                    }
                    // 光团：由出发点飞向落点，大小与透明度按关键帧变化
                    val lt = (tMs - 400f) / 2050f
                    // The glow runs from 400 ms to 2450 ms, ending just as the tint starts to
                    // fade. Its radius is s × 11, from 3.85 px at the start to 59.4 px at the end.
                    if (lt in 0f..1f) {
                        val lc = floatArrayOf(0f, 0.07f, 0.4f, 0.56f, 0.74f, 0.88f, 1f)
                        val s = interpolateKeyframes(lt, lc, floatArrayOf(0.35f, 1f, 2.6f, 3.9f, 3.2f, 3.9f, 5.4f))
                        val o = interpolateKeyframes(lt, lc, floatArrayOf(0f, 0.98f, 0.98f, 0.96f, 0.85f, 0.42f, 0f))
                        // 飞行进度：前 7% 停在出发点，40% 时到达落点
                        val g = interpolateKeyframes(lt, floatArrayOf(0f, 0.07f, 0.4f, 1f), floatArrayOf(0f, 0f, 1f, 1f))
                        drawCircle(
                            color = KY_ACCENT.copy(alpha = o.coerceIn(0f, 1f)),
                            radius = s * 11f,
                            center = Offset(fromX + (toX - fromX) * g, fromY + (toY - fromY) * g)
                        )
                    }
                    // 落点：3 环扩散，透明度先升后降
                    for (r in 0 until 3) {
                        // Landing rings start at 1400, 1540 and 1680 ms and last 1000 ms each.
                        // Alpha peaks 16% of the way in at 0.5 × 0.36 × 2.6 ≈ 0.47, and the radius
                        // grows from 0.3× to the full 84, 116 or 150.
                        val gt = (tMs - (1400f + r * 140f)) / 1000f
                        if (gt !in 0f..1f) continue
                        val gk = GLIDE.transform(gt)
                        val a = (if (gt < 0.16f) GLIDE.transform(gt / 0.16f) else 1f - GLIDE.transform(((gt - 0.16f) / 0.84f).coerceIn(0f, 1f))) * 0.5f
                        drawCircle(
                            color = KY_ACCENT.copy(alpha = a.coerceIn(0f, 1f) * 0.36f * 2.6f),
                            radius = floatArrayOf(84f, 116f, 150f)[r] * (0.3f + gk * 0.7f),
                            center = Offset(toX, toY),
                            style = Stroke(width = 1f)
                        )
                    }
                    // 落点白核：大小与透明度按关键帧脉冲
                    val ct = (tMs - 1420f) / 1100f
                    // The white core spans 1420–2520 ms, with radius from 43 × 0.74 to 43 × 0.98
                    // and alpha up to 0.85 × 0.55.
                    if (ct in 0f..1f) {
                        val ca = interpolateKeyframes(ct, floatArrayOf(0f, 0.28f, 0.7f, 1f), floatArrayOf(0f, 0.85f, 0.7f, 0f), GLIDE)
                        val cs = interpolateKeyframes(ct, floatArrayOf(0f, 0.28f, 0.7f, 1f), floatArrayOf(0.74f, 0.82f, 0.9f, 0.98f), GLIDE)
                        drawCircle(
                            color = Color.White.copy(alpha = (ca.coerceIn(0f, 1f)) * 0.55f),
                            radius = 43f * cs,
                            center = Offset(toX, toY)
                        )
                    }
                    // 六向散点：每隔 60° 一个，自落点向外飞出
                    for (i in 0..5) {
                        // Spark i starts at 1900 + 90i ms and lasts 1250 ms, so the last spark
                        // ends at 3600 ms.
                        val tt = (tMs - (1900f + i * 90f)) / 1250f
                        if (tt !in 0f..1f) continue
                        val lift = interpolateKeyframes(tt, floatArrayOf(0f, 0.2f, 0.58f, 1f), floatArrayOf(-16f, -92f, -112f, -176f), FX_EASE)
                        val sc = interpolateKeyframes(tt, floatArrayOf(0f, 0.2f, 0.58f, 1f), floatArrayOf(0.4f, 1f, 1f, 0.85f), FX_EASE)
                        val o = interpolateKeyframes(tt, floatArrayOf(0f, 0.2f, 0.58f, 1f), floatArrayOf(0f, 0.9f, 0.8f, 0f), FX_EASE)
                        val ang = i * 60.0 * 3.14159265358979 / 180.0
                        // lift is negative, so dist runs from 16 to 176. With dx from sin and dy
                        // from -cos, spark 0 moves straight up, spark 1 moves up and to the right
                        // at 60°, and spark 3 moves straight down.
                        val dist = -lift
                        val dx = sin(ang) * dist
                        val dy = -dist * cos(ang)
                        drawCircle(
                            color = KY_ACCENT.copy(alpha = o.coerceIn(0f, 1f) * 0.8f),
                            radius = sc * 3f,
                            center = Offset(toX + dx.toFloat(), toY + dy.toFloat())
                        )
                    }
                }
            }
        )
    }
}
