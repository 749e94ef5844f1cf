/*
 * Draws an animated star atlas whose layout follows a progress value from 0 to 2, with the record
 * points of a summary placed over it. RecallSky keeps an ambient clock and, for one season, a rain
 * model stepped in its own loop. It stacks the layers in paint order: atmosphere, an optional
 * seasonal underlay, a drifting group of halos, atlas lines and glints, an optional seasonal layer
 * above the atlas, rain, and record marks. Every atlas layer recomputes atlasLens from the same
 * progress, so all of them stay aligned. The edge, glow and flare tables are built once, lazily,
 * from the shared star catalog.
 */
package com.torsatra.k.pages

import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.extension.MakeKuiklyComposeNode
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.ColorFilter
import com.tencent.kuikly.compose.ui.graphics.Path
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.graphics.painter.Painter
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.IntSize
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Three lens presets: progress 0, 1 and 2 land exactly on the first, second and third entry.
 * atlasLens reads x and y as fractions of the canvas and scale as a fraction of its shorter side.
 */
private val lenses = listOf(
    Camera(0.690f, 0.470f, 0.59f, -0.11f),
    Camera(0.180f, 0.270f, 0.70f, 0.27f),
    Camera(0.800f, 0.570f, 0.81f, 0.58f)
)

// Normalized anchors: record marks move from the day spiral to a cluster slot, then on to
// one of the two status slots.
private val clusterAnchors = listOf(
    Offset(0.180f, 0.460f), Offset(0.400f, 0.480f), Offset(0.130f, 0.580f),
    Offset(0.320f, 0.610f), Offset(0.120f, 0.700f), Offset(0.400f, 0.720f),
    Offset(0.220f, 0.780f), Offset(0.440f, 0.810f), Offset(0.300f, 0.880f)
)

/**
 * A record point's status indexes this list, so status must be 0 or 1. Status 1 marks also fade
 * and gain a ring once progress passes 1.
 */
private val statusAnchors = listOf(Offset(0.310f, 0.400f), Offset(0.690f, 0.520f))

/**
 * Each outline line is a sequence of star ids, and consecutive pairs become edges. A pair is
 * dropped when either id is missing from recallAtlasStars, but the rest of the line is kept. Rank
 * 2 goes to Beidou in either list, rank 1 to entries after the mansions, and rank 0 to the
 * mansions; RecallHistoricAtlas picks color and stroke width by rank.
 */
private val atlasEdges by lazy {
    buildList {
        (recallAtlasMansions + recallAtlasEnclosures).forEachIndexed { constellationIndex, constellation ->
            val rank = when {
                constellation.name == "北斗" -> 2
                constellationIndex >= recallAtlasMansions.size -> 1
                else -> 0
            }
            constellation.lines.forEach { line ->
                line.toList().zipWithNext().forEach { (from, to) ->
                    val fromStar = recallAtlasStars[from] ?: return@forEach
                    val toStar = recallAtlasStars[to] ?: return@forEach
                    add(AtlasEdge(fromStar, toStar, rank))
                }
            }
        }
    }
}

private val constellationGlows by lazy {
    val targetNames = listOf("北斗", "紫微垣东藩", "太微垣西藩", "心宿", "昴宿", "轸宿")
    val catalog = (recallAtlasMansions + recallAtlasEnclosures).associateBy { it.name }
    // The index comes from targetNames, so a skipped name leaves a gap rather than shifting later
    // extents. Extents by index: 0 gives 0.091, 1 gives 0.074, 2 gives 0.082, 3 gives 0.066, 4
    // gives 0.074 and 5 gives 0.082.
    targetNames.mapIndexedNotNull { index, name ->
        val outline = catalog[name] ?: return@mapIndexedNotNull null
        val catalogStars = outline.lines.flatMap { it.toList() }.distinct().mapNotNull { recallAtlasStars[it] }
        if (catalogStars.isEmpty()) return@mapIndexedNotNull null
        // The center is a synthetic star at the mean x and y of the outline's distinct stars, so
        // the lens places it like any catalog star. The first star's hip is passed as the drift
        // seed.
        val center = RecallAtlasStar(
            hip = 0,
            x = catalogStars.map { it.x }.average().toFloat(),
            y = catalogStars.map { it.y }.average().toFloat(),
            magnitude = 0f
        )
        // The Beidou glow is the largest; the others cycle through three smaller extents.
        ConstellationGlow(center, catalogStars.first().hip, if (index == 0) 0.091f else 0.066f + (index % 3) * 0.008f)
    }
}

/**
 * Lower magnitude means brighter, so these are the 22 brightest catalog stars. Each gets a pulse
 * derived from its hip number for RecallGlints.
 */
private val recallFlares by lazy {
    recallAtlasStars.values
        .sortedBy { it.magnitude }
        .take(22)
        .map { star -> RecallFlare(star = star, pulse = recallPulse(star.hip)) }
}

private fun lerpRecall(a: Float, b: Float, t: Float): Float = a + (b - a) * t

private fun lerpRecall(a: Offset, b: Offset, t: Float): Offset =
    Offset(lerpRecall(a.x, b.x, t), lerpRecall(a.y, b.y, t))

/**
 * Angle 0 points along +x. Screen y grows downward, so larger angles turn clockwise on screen, and
 * -PI/2 points straight up.
 */
private fun polarRecall(center: Offset, radius: Float, angle: Double): Offset =
    Offset(
        x = center.x + cos(angle).toFloat() * radius,
        y = center.y + radius * sin(angle).toFloat()
    )

/**
 * The integer part of position picks the preset pair, clamped to 0 or 1 so that index + 1 stays
 * inside the list. The fraction blends within that pair. Example: 1.25 uses presets 1 and 2 at t
 * 0.25. Negative positions pin to preset 0, and positions above 2 pin to preset 2.
 */
private fun atlasLens(position: Float, width: Float, height: Float): RecallLens {
    val index = position.toInt().coerceIn(0, 1)
    val t = (position - index).coerceIn(0f, 1f)
    val from = lenses[index]
    val to = lenses[index + 1]
    val rotation = lerpRecall(from.rotation, to.rotation, t)
    return RecallLens(
        center = Offset(lerpRecall(from.x, to.x, t) * width, lerpRecall(from.y, to.y, t) * height),
        radius = lerpRecall(from.scale, to.scale, t) * min(width, height),
        cosine = cos(rotation.toDouble()).toFloat(),
        sine = sin(rotation.toDouble()).toFloat()
    )
}

/**
 * progress sets both the lens pose and the record-mark stage. season picks the native seasonal
 * layer and whether rain is simulated.
 */
@Composable
fun RecallSky(
    progress: Float,
    summary: RecallSummary,
    trace: RecallTrace,
    ink: RecallInk,
    ambientRunning: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier,
    season: String? = null
) {
    // Ambient clock in seconds. It only advances while the loop below runs, so it holds its value
    // when motion stops or is reduced.
    var time by remember { mutableStateOf(0f) }
    // The keys restart this loop whenever either flag changes. Each tick adds the real elapsed
    // time clamped to 80 ms, so a stalled frame cannot make the scene jump.
    LaunchedEffect(ambientRunning, reduceMotion) {
        if (!ambientRunning || reduceMotion) return@LaunchedEffect
        var last = SystemClock.uptimeMillis()
        while (true) {
            delay(40L)
            val now = SystemClock.uptimeMillis()
            time += (now - last).coerceIn(0L, 80L) / 1000f
            last = now
        }
    }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current.density
    val scene = recallSceneClock(time, reduceMotion)
    // A small two-axis drift moves the halo, atlas and glint layers together.
    val manualMotionX = 7f * density * recallWave(scene, 23f)
    val manualMotionY = 4.5f * density * recallWave(scene, 29f, 0.12f)
    // The model exists only for the season 雨水. Both the model and the last rain frame are
    // re-created when season changes.
    val rain = remember(season) { if (season == "雨水") RainModel() else null }
    var rainFrame by remember(season) { mutableStateOf(RecallRainFrame()) }
    // The model works in dp, so pixel size is divided by density. Below about 1 dp the loop waits
    // for a later size. Reduced motion renders one still frame and stops. Otherwise the model
    // steps about every 33 ms with elapsed time clamped to 55 ms, resizing first so it follows the
    // current bounds.
    LaunchedEffect(rain, ambientRunning, reduceMotion, size, density) {
        val model = rain ?: return@LaunchedEffect
        val width = size.width / density
        val height = size.height / density
        if (width <= 1f || height <= 1f) return@LaunchedEffect
        if (reduceMotion) {
            rainFrame = recallRainFrame(model, width, height, density, still = true)
            return@LaunchedEffect
        }
        if (!ambientRunning) return@LaunchedEffect
        var last = SystemClock.uptimeMillis()
        while (true) {
            delay(33L)
            val now = SystemClock.uptimeMillis()
            model.resize(width, height)
            model.step((now - last).coerceIn(0L, 55L) / 1000f, width, height)
            rainFrame = recallRainFrame(model, width, height, density, still = false)
            last = now
        }
    }
    val glow = rememberAsyncImagePainter("assets://common/recall/smooth-halo.png")
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    // Before the first layout pass the size is zero, so the lens radius is zero and the lens-based
    // layers below are skipped.
    val lens = atlasLens(progress, width, height)
    // 白露、芒种、大雪的季节层画在星图之上,其余季节画在星图之下。
    val localFxSeason = season == "白露" || season == "芒种" || season == "大雪"
    // Children paint in order, each over the earlier ones. The stored pixel size feeds the lens
    // and the rain loop on the next composition.
    Box(modifier.onGloballyPositioned { size = it.size }) {
        // The atmosphere is left out for the season 秋分.
        if (lens.radius > 0f && season != "秋分") RecallAtmosphere(lens, scene, ink, glow, width, height)
        // 非雨水且不在星图之上的季节:季节层作为画面底层。
        if (season != null && season != "雨水" && !localFxSeason) RecallSeasonalUnderlay(season, progress, reduceMotion, ambientRunning)
        // Only this inner group is translated by the drift. Rain and record marks stay fixed.
        Box(
            modifier = Modifier.fillMaxSize().graphicsLayer {
                translationX = manualMotionX
                translationY = manualMotionY
            }
        ) {
            if (lens.radius > 0f) RecallConstellationHalos(lens, scene, ink, glow, width, height, density)
            // The offset converts the atlas's translated coordinates into the untranslated space
            // in which the rain panes are drawn.
            RecallHistoricAtlas(progress, ink, Modifier.fillMaxSize(), rainFrame.panes, Offset(manualMotionX, manualMotionY))
            if (lens.radius > 0f) RecallGlints(lens, scene, ink, glow, width, height, density)
        }
        // Seasons 白露, 芒种 and 大雪 draw here, above the atlas.
        if (season != null && localFxSeason) RecallSeasonalUnderlay(season, progress, reduceMotion, ambientRunning)
        if (rain != null) Canvas(Modifier.fillMaxSize()) { drawRecallRain(rainFrame, progress) }
        RecallRecordMarks(progress, summary, trace, ink, Modifier.fillMaxSize())
    }
}

// Draws the tinted halo image scaled so that it covers a circle of the given radius around center.
@Composable
private fun RecallGlow(
    painter: Painter,
    center: Offset,
    radius: Float,
    color: Color,
    alpha: Float,
    maxWidth: Float,
    maxHeight: Float,
    drawSize: Dp? = null,
    density: Float = 1f
) {
    // With a drawSize, the image is laid out at that dp size, converted to pixels and capped at
    // the canvas. Without one, it fills the canvas.
    val drawWidth = drawSize?.value?.times(density)?.coerceAtMost(maxWidth) ?: maxWidth
    val drawHeight = (drawSize?.value?.times(density))?.coerceAtMost(maxHeight) ?: maxHeight
    val baseModifier = if (drawSize == null) Modifier.fillMaxSize() else Modifier.size(drawSize)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = baseModifier.graphicsLayer {
            // Translation puts the image's center on center, and scaling about the layer's default
            // center origin grows the image to a 2 × radius box without moving it. Example: 64 dp
            // at density 2 is 128 px, and radius 80 gives a scale of 1.25.
            translationX = center.x - drawWidth * 0.5f
            translationY = center.y - 0.5f * drawHeight
            scaleX = radius * 2f / drawWidth
            scaleY = radius * 2f / drawHeight
        },
        contentScale = ContentScale.FillBounds,
        alpha = alpha,
        colorFilter = ColorFilter.tint(color)
    )
}

@Composable
private fun RecallAtmosphere(
    lens: RecallLens,
    scene: Float,
    ink: RecallInk,
    painter: Painter,
    width: Float,
    height: Float
) {
    val density = LocalDensity.current.density
    // The nebula drifts in position only; its opacity stays fixed.
    val driftMain = lens.center + Offset(17f * density * recallWave(scene, 37f, 0.30f), 13f * density * recallWave(scene, 41f, 0.61f))
    val driftSecond = Offset(lens.center.x - lens.radius * 0.45f + 12f * density * recallWave(scene, 31f, 0.22f), lens.center.y + lens.radius * 0.60f + density * 14f * recallWave(scene, 43f, 0.35f))
    // At a lens radius of 200 px, the two glow radii are 338 px and 276 px.
    val main = lens.radius * 1.69f
    val second = lens.radius * 1.38f
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33+ a native node draws the atmosphere from one comma-separated frame string.
        val frame = listOf(width, height, driftMain.x, driftMain.y, main, driftSecond.x, driftSecond.y, second)
            .joinToString(",") + "," + recallRgb(ink.background) + "," + recallRgb(ink.glow) + "," + recallRgb(ink.second)
        // The frame holds eight numbers (size, then each glow's center and radius) followed by
        // three packed RGB ints. viewUpdate passes it to the node on recomposition.
        MakeKuiklyComposeNode(
            factory = { RecallAtmosphereNode() },
            modifier = Modifier.fillMaxSize(),
            viewUpdate = { node -> node.attr { frame(frame) } }
        )
    } else {
        // Below API 33, the same two drifting glows are drawn with the halo image at fixed alphas.
        RecallGlow(painter, driftMain, main, ink.glow, 0.20f, width, height)
        RecallGlow(painter, driftSecond, second, ink.second, 0.095f, width, height)
    }
}

/**
 * Packs the channels as 0xRRGGBB and drops alpha; opaque red gives 255 shl 16 = 16711680.
 */
private fun recallRgb(color: Color): Int =
    ((color.red * 255f).roundToInt() shl 16) or
        ((color.green * 255f).roundToInt() shl 8) or
        (color.blue * 255f).roundToInt()

@Composable
private fun RecallSeasonalUnderlay(season: String, progress: Float, reduceMotion: Boolean, ambientRunning: Boolean) {
    // 季节效果由原生节点绘制,参数合成一个逗号分隔的帧字符串。
    val frame = "$season,$progress,$reduceMotion,$ambientRunning"
    // The frame changes with progress and both motion flags, and the node receives it through
    // viewUpdate.
    MakeKuiklyComposeNode(
        factory = { RecallSeasonalNode() },
        modifier = Modifier.fillMaxSize(),
        viewUpdate = { node -> node.attr { frame(frame) } }
    )
}

@Composable
private fun RecallHistoricAtlas(
    progress: Float,
    ink: RecallInk,
    modifier: Modifier,
    panes: List<RecallRainPane>,
    effectOffset: Offset
) {
    Canvas(modifier) {
        // Recomputed from the canvas size so the lines match the lens used by the halos and
        // glints.
        val lens = atlasLens(progress, size.width, size.height)
        if (lens.radius <= 0f) return@Canvas
        atlasEdges.forEach { edge ->
            val color = when (edge.rank) {
                2 -> ink.accent.copy(alpha = 0.70f)
                1 -> ink.accent.copy(alpha = 0.34f)
                else -> ink.second.copy(alpha = 0.25f)
            }
            // Beidou edges are 1 dp wide; all others are 0.62 dp.
            val strokeWidth = (if (edge.rank == 2) 1.00f else 0.62f).dp.toPx()
            val start = lens.at(edge.a)
            val end = lens.at(edge.b)
            // An edge that rain touches is redrawn as a sampled polyline, so recallWetPoint can
            // displace each sample. Untouched edges stay straight.
            if (panes.isNotEmpty() && recallRainTouches(start + effectOffset, end + effectOffset, panes)) {
                val path = Path()
                val dx = end.x - start.x
                val dy = end.y - start.y
                val length = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // This gives about one sample per 0.9 dp, clamped to 1..384. A 90 px edge at
                // density 2 gives 50 steps, which means 51 points including both ends.
                val steps = ceil(length / (density * 0.9f)).toInt().coerceIn(1, 384)
                for (index in 0..steps) {
                    val t = index.toFloat() / steps
                    // Shift into the panes' space, displace the point, then shift back into this
                    // translated canvas.
                    val local = recallWetPoint(Offset(start.x + dx * t, start.y + t * dy) + effectOffset, panes) - effectOffset
                    if (index == 0) path.moveTo(local.x, local.y) else path.lineTo(local.x, local.y)
                }
                drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
            } else {
                drawLine(color, start, end, strokeWidth, cap = StrokeCap.Round)
            }
        }
        recallAtlasStars.values.forEach { star ->
            val baseCenter = lens.at(star)
            val point = if (panes.isNotEmpty()) recallWetPoint(baseCenter + effectOffset, panes) - effectOffset else baseCenter
            // Stars whose displaced position falls outside the canvas are skipped.
            if (point.x !in 0f..size.width || point.y !in 0f..size.height) return@forEach
            // Magnitude 5.7 or fainter clamps to 0.10, and -0.5 reaches 1. Magnitude 2.6 gives
            // 0.5, so alpha 0.47 and a radius of about 0.93 dp.
            val bright = ((5.7f - star.magnitude) / 6.2f).coerceIn(0.10f, 1f)
            drawCircle(ink.second.copy(alpha = 0.21f + 0.52f * bright), radius = (0.48f + bright * 0.89f).dp.toPx(), center = point)
        }
        val anchor = lens.center
        // A small ring marks the lens center.
        drawCircle(ink.second.copy(alpha = 0.32f), radius = 1.60f.dp.toPx(), center = anchor, style = Stroke(width = 0.5f.dp.toPx()))
    }
}

@Composable
private fun RecallRecordMarks(progress: Float, summary: RecallSummary, trace: RecallTrace, ink: RecallInk, modifier: Modifier) {
    Canvas(modifier) {
        // Below progress 1, marks move from spiral points to cluster slots. From 1 on, they move
        // from cluster to status slots. local is the fraction within the current stage.
        val localProgress = progress.toInt().coerceIn(0, 1)
        val local = (progress - localProgress).coerceIn(0f, 1f)
        val width = size.width
        val height = size.height
        val galaxyCenter = Offset(width * 0.490f, height * 0.710f)
        val maxRadius = min(width * 0.300f, height * 0.190f)
        trace.points.forEach { point ->
            val share = (point.dayIndex % 6) * 0.105f + 1f
            val spiral = (point.dayIndex / 6) * 0.08
            val galaxyAngle = dayPhase(summary, point.day) + spiral
            val galaxy = polarRecall(galaxyCenter, share * maxRadius, galaxyAngle)
            // point.cluster must index the nine cluster anchors. The cluster ring spans 4.5
            // percent of the shorter side and the status ring 9.3 percent.
            val cluster = packOnRing(screenPoint(width, height, clusterAnchors[point.cluster]), point.clusterIndex, point.clusterCount, min(width, height) * 0.045f)
            val status = packOnRing(screenPoint(width, height, statusAnchors[point.status]), point.statusIndex, point.statusCount, min(width, height) * 0.093f)
            val origin = if (localProgress == 0) lerpRecall(galaxy, cluster, local) else lerpRecall(cluster, status, local)
            val glint = point.status == 1
            // From progress 1 to 2, status-1 marks fade from 0.90 to 0.07 while a ring fades in.
            // At 1.5 the mark alpha is 0.485 and the ring alpha 0.40.
            val settle = (progress - 1f).coerceIn(0f, 1f)
            val alpha = if (glint) 0.90f - 0.83f * settle else 0.90f
            // A faint 4.2 dp disk under the 1.8 dp dot gives each mark a soft edge.
            drawCircle(ink.accent.copy(alpha = alpha * 0.15f), radius = 4.20f.dp.toPx(), center = origin)
            drawCircle(ink.accent.copy(alpha = alpha), radius = 1.80f.dp.toPx(), center = origin)
            if (glint && settle > 0f) {
                drawCircle(ink.second.copy(alpha = settle * 0.80f), radius = 2.50f.dp.toPx(), center = origin, style = Stroke(width = 0.8f.dp.toPx()))
            }
        }
    }
}

private fun screenPoint(width: Float, height: Float, anchor: Offset): Offset =
    Offset(anchor.x * width, anchor.y * height)

/**
 * Spreads days evenly around one turn, starting at the top, and max avoids dividing by zero. With
 * 30 days, day 15 gives PI/2, straight below the center.
 */
private fun dayPhase(summary: RecallSummary, day: Int): Double =
    day * 2 * PI / max(1, summary.dayCount) - PI / 2.0

/**
 * The radius grows with the square root of index / (count - 1), and each index turns a further
 * 2.399963 rad, which spreads points over the disk. Index 0 sits at the center and the last index
 * at maxRadius. When count is below 2, the point sits at the center.
 */
private fun packOnRing(center: Offset, index: Int, count: Int, maxRadius: Float): Offset =
    polarRecall(center, if (count < 2) 0f else sqrt(index.toFloat() / (count - 1)) * maxRadius, index * 2.399963)

@Composable
private fun RecallConstellationHalos(
    lens: RecallLens,
    scene: Float,
    ink: RecallInk,
    painter: Painter,
    width: Float,
    height: Float,
    density: Float
) {
    // One drifting halo per constellation; the first (Beidou) halo is brighter than the rest.
    constellationGlows.forEachIndexed { index, glow ->
        val source = lens.at(glow.center)
        // The drift is seeded by the outline's first star, and it is multiplied by density before
        // being added to pixels.
        val (driftX, driftY) = recallLocalDrift(glow.seed, scene)
        val center = Offset(source.x + driftX * density, source.y + driftY * density)
        // Colors alternate by list position: accent for even, second for odd.
        val color = if (index % 2 == 0) ink.accent else ink.second
        // At a lens radius of 200 px, the 0.091 extent gives a halo radius of about 39 px.
        val haloRadius = lens.radius * glow.extent * 2.15f
        val sizeDp = 64f
        RecallGlow(painter, center, haloRadius, color, if (index == 0) 0.19f else 0.13f, width, height, sizeDp.dp, density)
    }
}

@Composable
private fun RecallGlints(
    lens: RecallLens,
    scene: Float,
    ink: RecallInk,
    painter: Painter,
    width: Float,
    height: Float,
    density: Float
) {
    // Each flare star glows with its own pulse envelope; stars outside the view are skipped.
    recallFlares.forEach { flare ->
        val center = lens.at(flare.star)
        // A 10 px margin keeps glints centered just off-screen, because their glow can still reach
        // into view.
        if (center.x < -10f || center.x > width + 10f || center.y < -10f || center.y > height + 10f) return@forEach
        val visibility = recallFlareEnvelope(flare.pulse, scene)
        // Radius and alpha rise linearly with visibility from a floor of 3 dp and 0.14.
        RecallGlow(painter, center, (3.70f * visibility + 3.00f) * density, ink.accent, visibility * 0.63f + 0.14f, width, height, 18.dp, density)
    }
}
