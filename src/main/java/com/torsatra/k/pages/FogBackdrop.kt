/*
 * Draws a skin's full-screen fog backdrop. The shown fog level chooses between a realtime fog
 * renderer at level 2 and layered PNG clouds whose offset, scale, rotation and alpha follow sums
 * of sine waves of a shared clock. SkinFogBackdrop owns a cross-fade that hides each level swap
 * and a 0..1 clock advanced by a coroutine loop. It saves that clock through Skin.saveFogPngPhase
 * when motion stops or the level or skin changes, and resumes from Skin.fogPngPhase. FogCloud
 * turns the clock's seconds into per-layer transforms, and wave is the sine helper both use.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.ContentScale

import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Skin fog backdrop: either the realtime fog field or decoded fog images
 * moved by bounded affine transforms, chosen from the current fog level.
 */
private const val CLOCK_MS = 210_000
private const val CLOCK_S = 180f

/**
 * Only these skins may use the realtime backend at level 2; the cloud switch below has a branch
 * for exactly these names, so any other skin draws no fog at all.
 */
private val REALTIME_FOG_SKINS = setOf("bw", "hei", "glass", "xuan", "qing", "dou", "dh", "mg")

/**
 * Sine with a period in seconds and a phase in radians, always in -1..1; e.g. sec 2.25, period 9,
 * phase 0 gives sin(π/2) = 1.
 */
private fun wave(sec: Float, periodSec: Float, phase: Float): Float =
    sin((sec / periodSec) * TWO_PI + phase)

@Composable
fun SkinFogBackdrop(skin: String) {
    val def = Skin.def
    val fogLevel = Skin.fogLevel

    // Cross-fade on level change: fade out, swap the shown level, fade in.
    val shownLevel = remember { mutableStateOf(fogLevel) }
    val fade = remember { Animatable(1f) }
    // Restarts on each fogLevel change and cancels any running fade; on first composition
    // shownLevel already matches and fade is already 1, so only the fade-in call runs, with no
    // visible change.
    LaunchedEffect(fogLevel) {
        if (shownLevel.value != fogLevel) {
            fade.animateTo(0f, tween(160, easing = KY_EASE_OUT))
            // The swap happens at alpha 0, so the old level's layers disappear while invisible;
            // the key below then rebuilds the fog subtree for the new level.
            shownLevel.value = fogLevel
        }
        fade.animateTo(1f, tween(360, easing = KY_EASE_OUT))
    }

    // Dunhuang at level 1 is folded: its clouds switch from dense single images to reversed
    // flow/wisp sprites and use the 180 000 ms loop instead of 90 000 ms.
    val foldedDunhuang = shownLevel.value == 1 && skin == "dh"
    // Also scales wave time: time is clock × 90 here, else clock × 180, so the default 210 000 ms
    // loop sweeps 180 wave seconds while folded Dunhuang's 180 000 ms loop advances at one wave
    // second per second.
    val originalPeriod = (skin == "dh" || skin == "mg") && !foldedDunhuang
    // PNG layers move only while fog is on and not frozen.
    val pngMoving = shownLevel.value > 0 && !Skin.isFogFrozen(shownLevel.value)
    // Normalised 0..1 clock, resumed from the saved phase.
    val clock = remember(skin, shownLevel.value) {
        // Recreated whenever skin or shown level changes; level 0 starts at 0 instead of the saved
        // phase.
        Animatable(if (shownLevel.value > 0) Skin.fogPngPhase(skin) else 0f)
    }
    // Realtime backend only at level 2, when available and supported by the skin.
    val realtime = shownLevel.value == 2 && realtimeFogAvailable() && skin in REALTIME_FOG_SKINS

    // Frame-delta loop advancing the clock over the loop period; when the
    // fog stops moving the current phase is saved instead.
    LaunchedEffect(skin, shownLevel.value, pngMoving) {
        // Level 0 and the realtime backend do not use the PNG clock, so the loop never starts for
        // them.
        if (shownLevel.value == 0 || realtime) return@LaunchedEffect
        if (!pngMoving) {
            // Motion has just stopped, so the phase is stored for the next resume; the clock keeps
            // its value and frozen clouds stay where they are.
            Skin.saveFogPngPhase(skin, clock.value)
            return@LaunchedEffect
        }
        // Example: clock 0.5 with a 90 000 ms loop gives t = 45 000; one tick makes 45 033 and
        // clock ≈ 0.50037. Each tick adds a fixed 33 ms whatever time really passed, so a late
        // frame slows the drift instead of skipping ahead.
        val loopMs = when {
            originalPeriod -> 90_000
            foldedDunhuang -> 180_000
            else -> CLOCK_MS
        }.toFloat()
        var t = clock.value * loopMs
        while (isActive) {
            delay(33)
            t += 33f
            // Wrapping keeps t in [0, loopMs), so the clock stays in [0, 1).
            if (t >= loopMs) t -= loopMs
            clock.snapTo(t / loopMs)
        }
    }
    // Save the PNG phase when leaving a non-realtime level.
    DisposableEffect(skin, shownLevel.value) {
        // Decided when the effect starts, so the dispose saves for the skin and level it was
        // created with; realtime levels skip saving because their clock never moves.
        val persistPhase = shownLevel.value > 0 && !realtime
        onDispose {
            if (persistPhase) Skin.saveFogPngPhase(skin, clock.value)
        }
    }

    // Seconds fed to the cloud waves.
    val time = clock.value * (if (originalPeriod) 90f else 180f)
    val fadeAlpha = fade.value

    // The outer box clips the moved and scaled clouds to its bounds and paints the skin background
    // beneath them.
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .background(def.bg),
    ) {
        // Fog layers, faded together as one layer.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = fadeAlpha },
            contentAlignment = Alignment.TopStart,
        ) {
            // No fog while the settings drawer is being swiped.
            if (!Session.settingsSwiping) {
                // key discards and rebuilds the fog subtree per shown level, so painters and state
                // from the previous level are not reused.
                key(shownLevel.value) {
                    if (realtime) {
                        // Receives the same moving flag as the PNG layers.
                        RealtimeFog(skin, pngMoving)
                    } else {
                    when (skin) {
                        "bw" -> {
                            // Arguments are name, phase offset, x and y amplitudes in dp, and
                            // scale range; opposite amplitude signs send the two clouds along
                            // crossing diagonals.
                            FogCloud("bw-ink", 0.6f, 54f, -45f, 0.11f, time = time)
                            FogCloud("bw-light", 2.6f, -59f, 50f, 0.11f, time = time)
                        }
                        "dh" -> {
                            // dense and reversed never hold together here: unfolded dh uses dense
                            // images, folded dh uses reversed sprite triples.
                            FogCloud("dh-ochre", 0.4f, 54f, -45f, 0.12f, dense = !foldedDunhuang, reversed = foldedDunhuang, time = time)
                            FogCloud("dh-mineral", 2.4f, -59f, 50f, 0.13f, dense = !foldedDunhuang, reversed = foldedDunhuang, time = time)
                            FogCloud("dh-azurite", 4.2f, 45f, -54f, 0.11f, dense = !foldedDunhuang, reversed = foldedDunhuang, time = time)
                        }
                        "mg" -> {
                            FogCloud("mg-gold", 1.1f, 50f, -40f, 0.12f, dense = true, time = time)
                            FogCloud("mg-blue", 3.4f, -59f, 50f, 0.13f, dense = true, time = time)
                            FogCloud("mg-ember", 5.1f, 45f, -50f, 0.11f, dense = true, time = time)
                        }
                        "dou" -> {
                            FogCloud("dou-rose", 0.9f, 59f, -50f, 0.12f, time = time)
                            FogCloud("dou-mauve", 2.9f, -54f, 59f, 0.13f, time = time)
                        }
                        "hei" -> {
                            FogCloud("hei-light", 1.2f, 54f, -50f, 0.11f, time = time)
                            FogCloud("hei-ink", 3.2f, -59f, 45f, 0.12f, time = time)
                        }
                        "qing" -> {
                            FogCloud("qing-jade", 0.3f, 64f, -54f, 0.13f, time = time)
                            FogCloud("qing-blue", 2.1f, -59f, 64f, 0.12f, time = time)
                        }
                        "xuan" -> {
                            FogCloud("xuan-warm", 1.5f, 40f, -35f, 0.08f, time = time)
                        }
                        "glass" -> {
                            // These names carry no skin prefix, so they load assets such as
                            // pink-flow.png.
                            FogCloud("pink", 0.0f, 74f, -54f, 0.15f, time = time)
                            FogCloud("blue", 1.9f, -80f, 69f, 0.17f, time = time)
                            FogCloud("violet", 3.7f, 59f, -74f, 0.13f, time = time)
                        }
                    }
                    }
                }
            }
        }

        // Xuan: cinnabar overlay plus paper grain.
        if (skin == "xuan") {
            // Drawn above the fog box and outside its fade layer, so the overlay and grain stay at
            // full opacity during level cross-fades.
            Image(
                painter = rememberAsyncImagePainter("assets://common/fog/xuan-cinnabar.png"),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // Grain uses the skin's ink colour and white over the whole canvas.
            Canvas(Modifier.fillMaxSize()) {
                paperGrain(def.ink, Color.White, size.width, size.height)
            }
        }
    }
}

/**
 * Draws one named cloud as two stacked full-screen images when dense, otherwise three, each moved
 * by its own sine mix of time in seconds.
 */
@Composable
private fun FogCloud(
    name: String,
    phase: Float,
    amplitudeX: Float,
    amplitudeY: Float,
    scale: Float,
    dense: Boolean = false,
    reversed: Boolean = false,
    time: Float,
) {
    // Dense clouds draw two layers, others three; each layer is shifted
    // in phase by 7.13.
    val layerCount = if (dense) 1 else 2
    // The range is inclusive, so layerCount 1 gives two layers and 2 gives three.
    for (i in 0..layerCount) {
        // Speed divides every period below, so layer 1 moves twice as fast as layer 0 and layer 2
        // at half speed.
        val speed = when (i) {
            0 -> 1f
            1 -> 2f
            else -> 0.5f
        }
        val strength = when {
            dense -> if (i == 0) 1.0f else 0.55f
            else -> when (i) {
                0 -> 0.48f
                1 -> 0.2f
                else -> 0.18f
            }
        }
        val off = i * 7.13f + phase

        // For non-dense layers the signs send layer 2 against x and layer 1 against y; reversed
        // lowers each factor, e.g. 1.85 to 1.45. Dense layers scale motion by their strength
        // instead.
        val reverseX = when {
            dense -> strength
            i == 2 -> if (reversed) -1.6f else -2.0f
            else -> if (reversed) 1.45f else 1.85f
        }
        val reverseY = when {
            dense -> strength
            i == 1 -> if (reversed) -1.4f else -1.8f
            else -> if (reversed) 1.25f else 1.65f
        }
        // Weights 0.62 and 0.38 sum to 1, so the mix stays in -1..1 and |x| ≤ |reverseX ×
        // amplitudeX|; e.g. bw-ink layer 0 reaches 1.85 × 54 ≈ 99.9 dp.
        val x = reverseX * amplitudeX *
            (0.62f * wave(time, 9f / speed, off) + 0.38f * wave(time, 15f / speed, off + 1.7f))
        val y = reverseY * amplitudeY *
            (0.66f * wave(time, 10f / speed, off + 3.1f) + 0.34f * wave(time, 18f / speed, off + 5.3f))
        // The wave is mapped to 0..1, so alpha swings between strength × base and strength; e.g.
        // non-dense layer 0 runs from 0.48 × 0.65 ≈ 0.31 to 0.48.
        val alpha = strength * ((if (dense) 0.55f else 0.65f) +
            (if (dense) 0.45f else 0.35f) * (0.5f * wave(time, 6f / speed, off + 2.2f) + 0.5f))
        // Scales never fall below 1.02 and 1.0; with scale 0.11, scaleX spans 1.02..1.306 and
        // scaleY 1.0..1.176.
        val scaleX = 1.02f + 2.6f * scale * (0.5f * wave(time, 10f / speed, off + 6.1f) + 0.5f)
        val scaleY = 1.0f + 1.6f * scale * (0.5f * wave(time, 18f / speed, off + 8.4f) + 0.5f)

        // Dense clouds use one image per name; others use flow/wisp sprites.
        Image(
            painter = rememberAsyncImagePainter(
                if (dense) {
                    "assets://common/fog/$name.png"
                } else {
                    "assets://common/fog/$name-${if (i == 1) "wisp" else "flow"}.png"
                },
            ),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Amplitudes are in dp, so they are multiplied by density to get pixels.
                    translationX = x * density
                    translationY = y * density
                    this.scaleX = scaleX
                    this.scaleY = scaleY
                    // Non-dense layers tilt up to ±7° with a 30/speed second period; dense images
                    // never rotate.
                    rotationZ = if (dense) 0f else 7f * wave(time, 30f / speed, off + 1.4f)
                    this.alpha = alpha
                },
            contentScale = ContentScale.FillBounds,
        )
    }
}
