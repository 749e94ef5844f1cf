/*
 * Draws a full-screen splash overlay while Session.splashOn holds and, after a tap, animates it
 * from one number, t, in milliseconds. Each recomposition of SplashOverlay derives every position,
 * scale, alpha and corner radius from t. Apart from t, the only animated inputs are three
 * Animatables for the entry fade, slide and breathing. The button's root position is measured
 * before the tap and kept in base, while the card and send-button rects come from Session and fall
 * back to the button's own place when null. bezier eases each phase, and StarField paints a
 * repeatable dot pattern behind the text.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.CircleShape
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.drawBehind
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * Splash overlay: brand texts, a star field and a breathing entry button.
 * Tapping the button plays a timeline (t in ms) in which the button flies
 * to the card, morphs into its shape and a small envelope flies to the send button.
 */

private const val MS_MORPH = 620f
/**
 * The flight uses the first 720 ms of t and the morph starts right after it, so with MS_MORPH the
 * morph is complete at t = 1340.
 */
private const val MS_MOTION = 720f
private const val MS_SEED = 480f
private const val T_END = 1620f

/** Root position (x, y) and width of the entry button, in px. */
private class Base(val x: Float, val y: Float, val w: Float)

/**
 * Holds one easing curve per flight segment: entry i eases the move from keyframe i to keyframe i
 * + 1, so five curves cover six keyframes.
 */
private val SEG = listOf(
    floatArrayOf(0f, 0f, 0.58f, 1f),
    floatArrayOf(0.1f, 0.9f, 0.2f, 1f),
    floatArrayOf(0.45f, 0f, 0.88f, 0.52f),
    floatArrayOf(0.35f, 0f, 0.9f, 0.45f),
    floatArrayOf(0.2f, 0.8f, 0.3f, 1f),
)

/** Cubic bezier easing (x1, y1, x2, y2); solves x for t by Newton iteration. */
private fun bezier(p: FloatArray, t: Float): Float {
    /**
     * Destructuring reads the first four entries, so the array must hold at least four values.
     */
    val (x1, y1, x2, y2) = p
    /**
     * Progress is clamped, so values below 0 or above 1 return the curve's end values of 0 and 1.
     */
    val c = t.coerceIn(0f, 1f)
    var u = c
    /**
     * Newton search for the u where x(u) equals c, starting from u = c and taking at most seven
     * steps.
     */
    for (step in 0 until 7) {
        val mt = 1f - u
        val bx = 3 * mt * mt * u * x1 + 3 * mt * u * u * x2 + u * u * u - c
        val dx = 3 * mt * mt * x1 + 6 * mt * u * (x2 - x1) + 3 * u * u * (1 - x2)
        // A near-zero slope would divide by almost nothing, for example x1 = 0 at u = 0, so the
        // search stops with the current u.
        if (abs(dx) < 1e-5f) break
        // Clamping keeps u inside the curve's parameter range when a step overshoots.
        u = (u - bx / dx).coerceIn(0f, 1f)
    }
    val mt = 1f - u
    /**
     * Returns y at the solved u; with SEG[0], t = 0 gives 0 and t = 1 gives 1.
     */
    return 3 * mt * mt * u * y1 + 3 * mt * u * u * y2 + u * u * u
}

@Composable
fun SplashOverlay() {
    // When the flag is off, the overlay composes nothing at all.
    if (!Session.splashOn) return
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Pixels per dp; all layout math below is in px, so dp constants are multiplied by this value.
    val dPx = density.density

    // Timeline position in ms; negative until the button is tapped
    val tState = remember { mutableStateOf(-1f) }
    // The state object itself is handed to runSplashTimeline so that it can write t; the delegate
    // below only reads it for the math.
    var t by tState
    // Measured root position and width of the entry button
    var base by remember { mutableStateOf<Base?>(null) }
    // The entry button starts invisible, 8 px low and with no breathing offset.
    val enterA = remember { Animatable(0f) }
    val enterY = remember { Animatable(8f) }
    val breathY = remember { Animatable(0f) }

    // Button fades/slides in, then breathes up and down forever
    LaunchedEffect(Unit) {
        // Waits half a second before the entrance starts.
        delay(500)
        // The fade runs in a child coroutine, so it plays at the same time as the 700 ms slide.
        launch { animateSplashEnter(enterA) }
        enterY.animateTo(0f, animationSpec = tween(700, easing = KY_EASE_OUT))
        // After the slide, waits 900 ms and then loops a 4.2 s breath, rising by 3 dp and
        // returning, for as long as the effect stays in composition.
        delay(900)
        while (true) {
            breathY.animateTo(dPx * -3f, animationSpec = tween(2100, easing = KY_EASE_OUT))
            breathY.animateTo(0f, animationSpec = tween(2100, easing = KY_EASE_IN))
        }
    }

    val playing = t >= 0f
    // Flight progress runs 0..1 over the first 720 ms, so t = 360 gives 0.5. Morph progress stays
    // 0 until t = 720, and t = 1030 gives 310 / 620 = 0.5.
    val mp = if (!playing) 0f else (t / MS_MOTION).coerceIn(0f, 1f)
    val mMorph = if (!playing) 0f else ((t - MS_MOTION) / MS_MORPH).coerceIn(0f, 1f)
    // An unknown screen height (0 or less) falls back to 2400 px.
    val vh = Platform.screenH.toFloat().takeIf { it > 0f } ?: 2400f
    // Sets the peak rise: 104 dp capped at 12% of the screen height. With dPx = 3 and vh = 2400
    // this is min(312, 288) = 288 px, and liftPx is 132.48.
    val frontT = min(104f * dPx, vh * 0.12f)
    val liftPx = 0.46f * frontT

    val pin = Session.cardRect
    // Until the button is measured, it is assumed to be 58 dp wide at the origin.
    val btnSize = base?.w ?: (58f * dPx)
    val bxL = base?.x ?: 0f
    val byL = base?.y ?: 0f
    // Card rect is read as left, top, width, height. Without it the target is the button itself,
    // so travelX is 0 and the morph keeps its size and place.
    val cardW = pin?.get(2) ?: btnSize
    val cardH = pin?.get(3) ?: btnSize
    val cardX = pin?.get(0) ?: bxL
    val cardY = pin?.get(1) ?: byL
    // Gives the horizontal distance between the card centre and the button centre. A card at x 40
    // with width 1000 has its centre at 540, a button at 511 with width 174 has its centre at 598,
    // so travelX = -58.
    val travelX = cardX + cardW / 2f - (bxL + btnSize / 2f)
    // This translateY puts the button's bottom edge on the bottom edge of the screen.
    val tLift = vh - btnSize - byL
    // Flight keyframes: at, fraction of horizontal travel, translateY, scaleX, scaleY
    var tx = 0f; var ty = 0f; var sx = 1f; var sy = 1f
    if (playing) {
        // The keyframes give a small dip and squash, a rise by frontT with most of the sideways
        // travel still to come, a drop to tLift, a landing squash, and a final rise by liftPx.
        val kf = listOf(
            Kf(0.00f, 0.00f, 0f,              1.00f, 1.00f),
            Kf(0.13f, 0.00f, 3f * dPx,        1.07f, 0.93f),
            Kf(0.42f, 0.08f, -frontT,         0.97f, 1.04f),
            Kf(0.83f, 1.00f, tLift,           0.95f, 1.09f),
            Kf(0.92f, 1.00f, tLift,           1.18f, 0.82f),
            Kf(1.00f, 1.00f, tLift - liftPx,  1.00f, 1.00f),
        )
        // Advances to the segment whose range contains mp, stopping at kf.size - 2 so that i + 1
        // stays valid. With mp = 0.5 the loop passes 0.13 and 0.42 and stops at i = 2 because 0.5
        // is not above 0.83.
        var i = 0
        while (i < kf.size - 2 && mp > kf[i + 1].at) i++
        val k = kf[i]; val n = kf[i + 1]
        // A zero-length segment would divide by zero, so its length is floored.
        val segLen = (n.at - k.at).coerceAtLeast(0.0001f)
        // Gives the local progress in the segment; mp = 0.5 between 0.42 and 0.83 gives 0.08 /
        // 0.41 ≈ 0.195, and bezier clamps any overshoot.
        val u = ((mp - k.at) / segLen)
        // The cap keeps the curve lookup in range even if keyframes outnumber curves by more than
        // one.
        val ub = bezier(SEG[i.coerceAtMost(SEG.size - 1)], u)
        // The horizontal value is a fraction of travelX, while the vertical keyframe values are
        // already px.
        tx = (k.fx + (n.fx - k.fx) * ub) * travelX; ty = k.ty + (n.ty - k.ty) * ub
        sx = k.sx + (n.sx - k.sx) * ub; sy = k.sy + (n.sy - k.sy) * ub
    }

    // Morph from the button into the card's rect and corner radius
    val twR = bezier(floatArrayOf(0.20f, 0.75f, 0.25f, 1f), mMorph) // size
    val tgR = bezier(floatArrayOf(0.20f, 0.72f, 0.24f, 1f), mMorph) // position
    val tcR = bezier(floatArrayOf(0.4f, 0.05f, 0.2f, 1f), mMorph)   // radius
    // With btnSize 174, cardW 1000 and twR 0.5, the width is 174 + 826 × 0.5 = 587 px.
    val btnW = btnSize + (cardW - btnSize) * twR
    val btnH = btnSize + (cardH - btnSize) * twR
    // The radius starts at half the button width, which makes a circle, and ends at 24 dp.
    val radCur = btnSize / 2f + (24f * dPx - btnSize / 2f) * tcR
    // The morph starts from wherever the flight left the button.
    val bxCur = bxL + tx; val byCur = byL + ty
    val posLeft = bxCur + (cardX - bxCur) * tgR
    val posTop = byCur + (cardY - byCur) * tgR
    // Contact rises 0 to 1 over the 260 ms after the flight; it fades the accent fill out and the
    // white sheen in.
    val contact = if (!playing) 0f else bezier(floatArrayOf(0.20f, 0.85f, 0.25f, 1f), (t - MS_MOTION).coerceAtLeast(0f) / 260f)
    // Text alpha falls from 1 at t = 150 to 0 at t = 410.
    val textAlpha = if (!playing) 1f else (1f - (t - 150f).coerceAtLeast(0f) / 260f).coerceIn(0f, 1f)
    // The backdrop and stars fade over the 560 ms after the flight, so they are gone by t = 1280.
    val backdropAlpha = if (!playing) 1f else (1f - bezier(floatArrayOf(0.20f, 0.75f, 0.25f, 1f), (t - MS_MOTION).coerceAtLeast(0f) / 560f)).coerceIn(0f, 1f)
    // The arrow is gone 220 ms after the tap.
    val arrowA = if (!playing) 1f else (1f - t / 220f).coerceIn(0f, 1f)

    Box(
        modifier = Modifier.fillMaxSize().tapSwallow { },
        contentAlignment = Alignment.TopStart,
    ) {
        val bg = Skin.def.bg
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = backdropAlpha }.background(bg))
        // Stars are white in the dark skin and use the skin's ink colour otherwise.
        StarField(alphaOf = { backdropAlpha }, ink = if (Skin.dark) Color(1f, 1f, 1f) else Skin.def.ink, accent = Skin.def.accent)
        // Only composed before the tap; once playing, it is dropped rather than faded.
        if (!playing) SplashOrbit { textAlpha }

        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Leaves 18% of the screen height above the title, converted from px to dp.
            Spacer(modifier = Modifier.height(Dp(vh * 0.18f / dPx)))
            Box(Modifier.width(Dp(1f)).height(Dp(18f)).background(KY_ACCENT_LINE).graphicsLayer { alpha = textAlpha })
            Box(Modifier.size(Dp(4f)).background(KY_ACCENT, CircleShape).graphicsLayer { alpha = textAlpha })
            Text("道家小六壬", Modifier.padding(top = Dp(18f)).graphicsLayer { alpha = textAlpha }, fontSize = 34f, color = KY_INK, letterSpacing = 10.2f, lineHeight = 46f)
            Text("基于林远舟老师 · 道家小六壬所作", Modifier.padding(top = Dp(11f)).graphicsLayer { alpha = textAlpha }, fontSize = 12.5f, color = KY_DIM2, letterSpacing = 0.75f, lineHeight = 20f)
            Box(Modifier.padding(top = Dp(18f)).width(Dp(44f)).height(Dp(1f)).background(KY_ACCENT_LINE).graphicsLayer { alpha = textAlpha })
            Text("无事不卦 · 心动即卦 · 一事不二卦", Modifier.padding(top = Dp(16f)).graphicsLayer { alpha = textAlpha }, fontSize = 16f, color = KY_INK, letterSpacing = 2.6f, lineHeight = 26f)
            Column(Modifier.padding(top = Dp(16f)), horizontalAlignment = Alignment.CenterHorizontally) {
                // The three hint lines share the text fade.
                listOf("问题要具体：问什么，卦就答什么", "越拆细越容易错 —— 够用即止", "结果只到「参考」层级，决定权在你").forEach { line ->
                    Text(line, Modifier.graphicsLayer { alpha = textAlpha }, fontSize = 12f, color = KY_DIM2, lineHeight = 24f)
                }
            }

            Spacer(modifier = Modifier.height(Dp(24f)))
            // Entry button; it flies to the card during the first MS_MOTION ms of the timeline
            Box(Modifier.size(Dp(58f)), contentAlignment = Alignment.Center) {
                // The flying button is shown up to t = 720 and the morph shape from just after it,
                // so the two never overlap.
                if (t <= MS_MOTION) {
                    Box(
                        modifier = Modifier
                            .size(Dp(58f))
                            .graphicsLayer {
                                alpha = enterA.value
                                // The vertical offset sums the entrance slide, the breathing and
                                // the flight.
                                translationY = enterY.value + breathY.value + ty
                                translationX = tx; scaleX = sx; scaleY = sy
                            }
                            .onGloballyPositioned {
                                // The button is measured only while idle, so the flight's own
                                // translation never feeds back into base.
                                if (!playing) {
                                    val p = it.localToRoot(Offset.Zero)
                                    base = Base(p.x, p.y, it.size.width.toFloat())
                                }
                            }
                            .tapNoIndication {
                                // Taps after the start are ignored, so the timeline runs once.
                                if (!playing) {
                                    t = 0f
                                    // The timeline advances t by wall-clock time, reveals the card
                                    // and chrome, and ends the splash (Session.splashOn) after T_END.
                                    scope.launch { runSplashTimeline(tState) }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The fill switches to the accent colour as soon as playing starts, and
                        // the idle gradient layer is dropped.
                        Box(Modifier.fillMaxSize().background(if (playing) KY_ACCENT else veil(0f), CircleShape))
                        if (!playing) Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(veil(0.56f), veil(0.22f))), CircleShape))
                        Box(Modifier.fillMaxSize().border(Skin.borderW, KY_CARD_LINE, CircleShape))
                        Box(Modifier.fillMaxSize().padding(Dp(1.5f)).border(Skin.borderW, KY_CARD_LINE, CircleShape))
                        // A fully transparent arrow layer is skipped entirely.
                        if (arrowA > 0f) {
                            Box(Modifier.graphicsLayer { alpha = arrowA }) {
                                ArrowGlyph(if (playing) Skin.def.onAccent else KY_INK)
                            }
                        }
                    }
                }
            }
            // The hint row exists only while idle; it combines the entrance alpha with the text
            // fade and shares the entrance slide.
            if (!playing) Row(Modifier.padding(top = Dp(18f)).graphicsLayer { alpha = enterA.value * textAlpha; translationY = enterY.value }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(Dp(40f)).height(Dp(1f)).background(Color(0.86f, 0.73f, 0.47f, 0.3f)))
                Text("点击进入", Modifier.padding(horizontal = Dp(12f)), fontSize = 11.5f, color = Color(0.6f, 0.57f, 0.5f), letterSpacing = 3.2f, lineHeight = 18f)
                Box(Modifier.width(Dp(40f)).height(Dp(1f)).background(Color(0.86f, 0.73f, 0.47f, 0.3f)))
            }
            // Takes up the remaining height, so everything above stays anchored to the top.
            Spacer(modifier = Modifier.weight(1f))
        }

        // Morphing shape that takes over the button's place and settles onto the card
        if (playing && t > MS_MOTION && t < 1526f) {
            // The shape fades over 180 ms from t = 1346 and reaches 0 at 1526, exactly where it
            // stops being composed.
            val a = (1f - (t - 1346f).coerceAtLeast(0f) / 180f).coerceIn(0f, 1f)
            // The density scope supplies toDp for the px values computed above.
            with(density) {
                Box(
                    modifier = Modifier
                        .offset(posLeft.toDp(), posTop.toDp())
                        .size(btnW.toDp(), btnH.toDp())
                        .graphicsLayer { alpha = a }
                        .background(KY_ACCENT.copy(alpha = (1f - contact).coerceIn(0f, 1f)), RoundedCornerShape(radCur.toDp())),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner layer adds a glow and a white sheen whose alpha scales with
                    // contact, so the sheen appears as the accent fill fades.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .drawBehind { softGlow(size.width * 0.12f, -size.height * 0.08f, size.width * 1.10f, KY_GLOW, 0.52f, 32) }
                            .background(Brush.linearGradient(listOf(Color(1f, 1f, 1f, contact * 0.22f), Color(1f, 1f, 1f, contact * 0.14f))), RoundedCornerShape(radCur.toDp()))
                            .border(Skin.borderW, KY_CARD_LINE, RoundedCornerShape(radCur.toDp())),
                    )
                }
            }
        }

        // Small envelope flying from the card's bottom to the send button
        if (playing && t >= 860f && t <= 1600f) {
            // Uses a 42 dp envelope.
            val sz = 42f * dPx
            // Progress runs over 480 ms from t = 860 and holds at 1 from t = 1340.
            val p = ((t - 860f) / 480f).coerceIn(0f, 1f)
            val fP = bezier(floatArrayOf(0.62f, 0.02f, 0.28f, 1f), p)
            // The envelope starts centred on the card, 9 dp above the point where it would touch
            // the card's bottom edge.
            val sX = cardX + cardW / 2f - sz / 2f
            val cardBottom = cardY + cardH - sz
            val sY = cardBottom - 9f * dPx
            val sendRect = Session.sendRect
            // Without a send rect, the envelope heads for 16 dp in from the card's right edge,
            // near the bottom.
            val eX = sendRect?.get(0) ?: (cardX + cardW - sz - 16f * dPx)
            val eY = sendRect?.get(1) ?: (cardBottom - 13f * dPx)
            val posX = sX + (eX - sX) * fP
            val posY = sY + (eY - sY) * fP
            // Opacity rises to 0.5 in the first 18% of progress, then to 1 by 55%; p = 0.09 gives
            // 0.25 and p = 0.365 gives 0.75.
            var envO = if (p < 0.18f) p / 0.18f * 0.5f else if (p < 0.55f) ((p - 0.18f) / 0.37f) * 0.5f + 0.5f else 1f
            // It fades out from t = 1420 and reaches 0 at 1600, the upper bound of this block.
            if (t > 1420f) envO *= (1f - (t - 1420f) / 180f).coerceIn(0f, 1f)
            with(density) {
                Box(
                    modifier = Modifier.offset(posX.toDp(), posY.toDp()).size(sz.toDp()).graphicsLayer { alpha = envO }
                        .drawBehind { softGlow(size.width / 2f, size.height / 2f, size.width * 0.82f, Color(0f, 0f, 0f), 0.16f, 10) }
                        .background(Brush.linearGradient(listOf(veil(0.96f), veil(0.74f))), CircleShape)
                        .border(Dp(1.2f), KY_CARD_LINE, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { ArrowGlyph(Color(0.06f, 0.06f, 0.07f, 0.50f)) }
            }
        }
    }
}

@Composable
private fun SplashArt(t: () -> Float) {
    val d = LocalDensity.current.density
    val vw = if (Platform.screenW > 0) Platform.screenW.toFloat() else 1080f
    val vh = if (Platform.screenH > 0) Platform.screenH else 2400
    val treeW = 0.74f * vw
    val left = (vw - treeW) / 2f
    val top = vh * 0.9f - 0.9617225f * treeW
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = t() * 0.9f }, contentAlignment = Alignment.TopStart) {
        Image(
            painter = rememberAsyncImagePainter("assets://splash-stars-${Skin.cur}.png"),
            contentDescription = null,
            modifier = Modifier.offset(Dp(left / d), Dp(top / d)).size(Dp(treeW / d), Dp(treeW / d)),
        )
    }
}

/** Deterministic star field: 150 dots from a fixed-seed LCG; the brightest ones use the accent color. */
@Composable
private fun StarField(alphaOf: () -> Float, ink: Color, accent: Color) {
    // The alpha is read inside the layer lambda, so fading changes the layer rather than
    // recomposing the dots.
    Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = alphaOf() }) {
        // Resetting the seed on every draw redraws the same pattern each frame and at any size.
        var state = 104372539625521L
        repeat(150) {
            // Each star takes three generator steps; Long multiplication wraps on overflow.
            state = state * 6364136223846793005L + 1442695040888963407L
            // Takes 14 bits starting at bit 40 and maps them to 0..1, then to the width.
            val x = ((state ushr 40) and 0x3FFF) / 16383f * size.width
            state = state * 6364136223846793005L + 1442695040888963407L
            val y = ((state ushr 40) and 0x3FFF) / 16383f * size.height
            state = state * 6364136223846793005L + 1442695040888963407L
            // One value drives both size and opacity: the radius runs 0.5 to 1.7 px and alpha runs
            // 0.07 to 0.35.
            val r = ((state ushr 40) and 0x3FFF) / 16383f
            val radius = 0.5f + r * 1.2f
            val a = 0.07f + r * 0.28f
            // Stars with r above 0.82 use the accent at full alpha, while the rest use ink at 75%
            // of alpha.
            if (r > 0.82f) drawCircle(accent.copy(alpha = a), radius, Offset(x, y))
            else drawCircle(ink.copy(alpha = a * 0.75f), radius, Offset(x, y))
        }
    }
}
