/*
 * Draws the splash orbit effect for the current skin. Each block image and its flash overlay are
 * placed once from the skin's OrbitSet, then moved per frame by graphicsLayer translations along
 * an OrbitPath plus a vertical bob, while a north image sways above them. One Animatable, turn,
 * runs linearly from 0 to 1 per lap and restarts, and the orbit, bob, flash and sway all derive
 * from that fraction. Content coordinates are scaled to screen pixels and then divided by density
 * to get dp.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.LinearEasing
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// 启屏合图沿环特效:每皮肤若干碎块沿闭合轨道循环运转并上下浮动,
// 闪光贴图随相位明灭,北极星贴图轻微上下晃动。

internal const val ORBIT_ARC_N = 1440
private const val ORBIT_CONTENT_BOTTOM = 0.9f // 内容底边占屏高比例
private const val ORBIT_CONTENT_W = 0.6668f // 内容宽度占屏宽比例
/**
 * Also turns the lap fraction into milliseconds for the bob phase in orbitBob.
 */
private const val ORBIT_TURN_MS = 24000 // 沿环一圈的时长(毫秒)
internal val TWO_PI = (2.0 * PI).toFloat()
/**
 * Picked by id % 4. 24000 ms is a whole multiple of each period (8, 6, 5 and 4 cycles), so the bob
 * is continuous when turn snaps back from 1 to 0. Example: id 5 bobs with period 4000 ms and
 * amplitude 5 % 3 * 1.5 + 8 = 11 content units.
 */
private val BOB_PERIOD_MS = floatArrayOf(3000f, 4000f, 4800f, 6000f)

// 碎块的上下浮动量,按 id 错开幅度、周期与相位
private fun orbitBob(id: Int, turn: Float): Float =
    (id % 3 * 1.5f + 8f) * sin(turn * ORBIT_TURN_MS * TWO_PI / BOB_PERIOD_MS[id % 4] + id * 2.3999631f)

/**
 * Builds the two-digit asset suffix, so 7 gives "07" and 12 gives "12".
 */
private fun pad2(n: Int): String = if (n < 10) "0$n" else n.toString()

// 各皮肤的合图轨道：内容框 1000×1000 内一条倾斜椭圆，12 块碎块等距排在环上，
// 北极星在上方居中；贴图按皮肤放在 splash-orbit/<key>/ 下。
val ORBIT_SETS: Map<String, OrbitSet> = SKINS.associate { it.key to plainOrbit(it.key) }

private fun plainOrbit(key: String): OrbitSet {
    // tiltDeg is converted to radians on the next line, about -0.1745.
    val cx = 500f; val cy = 600f; val a = 420f; val b = 150f; val tiltDeg = -10f
    val tr = tiltDeg * TWO_PI / 360f
    val n = 12; val s = 72f
    val g = FloatArray(n * 7)
    for (k in 0 until n) {
        // Each block sits centred on its anchor, the orbit point at its phase th.
        val th = k * TWO_PI / n
        // Rotates the ellipse point by the tilt. For k = 0 this gives x ≈ 500 + 420 × 0.985 ≈
        // 913.6 and y ≈ 600 − 72.9 ≈ 527.1, so that block's top-left is about (877.6, 491.1).
        val x = cx + a * cos(th) * cos(tr) - b * sin(th) * sin(tr)
        val y = cy + a * cos(th) * sin(tr) + b * sin(th) * cos(tr)
        floatArrayOf(x - s / 2f, y - s / 2f, s, s, x, y, th).copyInto(g, k * 7)
    }
    // ids are 0 to 11, so each block's id equals its index.
    return OrbitSet(key, cx, cy, a, b, tiltDeg, 0f, 0f, 1000f, 1000f, 470f, 80f, 60f, 60f, g, FloatArray(0), IntArray(n) { it })
}

@Composable
fun SplashOrbit(alphaProvider: () -> Float) {
    // A skin without an orbit set renders nothing.
    val set = ORBIT_SETS[Skin.cur] ?: return
    SplashOrbitContent(set, alphaProvider)
}

@Composable
private fun SplashOrbitContent(set: OrbitSet, alphaProvider: () -> Float) {
    val density = LocalDensity.current.density
    val screenW = (if (Platform.screenW > 0) Platform.screenW else 1080).toFloat()
    val screenH = (if (Platform.screenH > 0) Platform.screenH else 2400).toFloat()
    // Fits the larger side of the content box to 66.68% of screen width. With a 1080 × 2400 screen
    // and a 1000-unit box, scale ≈ 0.720, originX ≈ 179.9, and originY ≈ 2160 − 720 = 1440, so the
    // box's bottom edge sits at 90% of screen height.
    val scale = ORBIT_CONTENT_W * screenW / max(set.bx1 - set.bx0, set.by1 - set.by0)
    val originX = screenW / 2f - (set.bx0 + set.bx1) / 2f * scale
    val originY = screenH * ORBIT_CONTENT_BOTTOM - set.by1 * scale

    // Keyed on the skin, so a skin change rebuilds the path and restarts the lap.
    val path = remember(set.key) { OrbitPath(set) }
    val turn = remember(set.key) { Animatable(0f) }
    LaunchedEffect(set.key) {
        while (true) {
            // Snapping first makes each new lap start at 0 instead of animating back from 1.
            turn.snapTo(0f)
            turn.animateTo(1f, tween(ORBIT_TURN_MS, easing = LinearEasing))
        }
    }

    // 每块 7 个数:x, y, w, h, 轨道锚点 x, 轨道锚点 y, 其余
    val g = set.g
    val count = g.size / 7
    // Reading the value during composition makes this content recompose as the lap advances.
    val t = turn.value

    // Reading alphaProvider inside the layer block picks up fade changes at draw time, capped at
    // 90%.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = alphaProvider() * 0.9f }) {
        for (i in 0 until count) {
            val base = i * 7
            val x = originX + g[base] * scale
            val y = originY + g[base + 1] * scale
            val w = g[base + 2] * scale
            val h = g[base + 3] * scale
            val anchorX = g[base + 4]
            val anchorY = g[base + 5]
            val s0 = path.s0[i]
            val id = set.ids[i]
            val num = pad2(i + 1)

            Image(
                rememberAsyncImagePainter("assets://splash-orbit/${set.key}/s$num.png"),
                null,
                Modifier
                    .offset((x / density).dp, (y / density).dp)
                    .size((w / density).dp, (h / density).dp)
                    .graphicsLayer {
                        // The block is laid out at its anchor, so the offset is the current path
                        // point minus the anchor, in content units times scale.
                        val angle = path.angleAt(s0 + path.total * t)
                        translationX = (path.xOf(angle) - anchorX) * scale
                        translationY = (path.yOf(angle) - anchorY + orbitBob(id, t)) * scale
                    }
            )

            // pulse stays in 0..1 and cycles 4 to 6 times per lap, offset per id.
            val pulse = (sin(t * TWO_PI * (id % 3 + 4) + id * 2.3999631f) + 1f) * 0.5f
            // Cubing keeps the flash near its floor most of the time. At pulse 0.5 the alpha is
            // about 0.52 for hei and mg, and about 0.23 otherwise.
            val flashAlpha = if (set.key == "hei" || set.key == "mg") {
                0.55f * pulse * pulse * pulse + 0.45f
            } else {
                0.88f * pulse * pulse * pulse + 0.12f
            }
            // The flash image is drawn after its block with the same geometry, so it sits on top.
            Image(
                rememberAsyncImagePainter("assets://splash-orbit/${set.key}/f$num.png"),
                null,
                Modifier
                    .offset((x / density).dp, (y / density).dp)
                    .size((w / density).dp, (h / density).dp)
                    .graphicsLayer {
                        val angle = path.angleAt(s0 + path.total * t)
                        translationX = (path.xOf(angle) - anchorX) * scale
                        translationY = (path.yOf(angle) - anchorY + orbitBob(id, t)) * scale
                        alpha = flashAlpha
                    }
            )
        }

        // The north image sways ±3 dp six times per lap, once every 4 s.
        Image(
            rememberAsyncImagePainter("assets://splash-orbit/${set.key}/north.png"),
            null,
            Modifier
                .offset(((originX + set.nx * scale) / density).dp, ((originY + set.ny * scale) / density).dp)
                .size((set.nw * scale / density).dp, (set.nh * scale / density).dp)
                .graphicsLayer { translationY = density * 3f * sin(t * TWO_PI * 6f) }
        )
    }
}
