/*
 * Turns a rain model's state into a pixel-space frame, lets other code bend points and lines
 * through the resulting drops, and paints the frame. recallRainFrame builds the panes, streaks and
 * films. recallWetPoint, recallWetLine and recallRainTouches take the panes from that frame.
 * drawRecallRain paints streaks first, then films, then drops, so drops sit on top. In still mode
 * the frame holds only drops.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.Path
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

fun recallRainFrame(
    model: RainModel,
    w: Float,
    h: Float,
    density: Float,
    still: Boolean,
): RecallRainFrame {
    // Model coordinates scaled to pixels.
    fun px(x: Float, y: Float) = Offset(x * density, y * density)
    val beads = if (still) model.still(w, h) else model.beads
    val panes = beads.mapNotNull { bead ->
        val at = model.pose(bead)
        if (at.alpha <= .001f) return@mapNotNull null
        // The arrival weight decays with age: 1 at age 0, about 0.18 at age 0.5.
        val arrival = exp(-bead.age * 3.4f)
        // This is a sine hump over the first 0.24 of age, which is zero again from 0.24 onward. At
        // age 0.12 it peaks at about 0.665 once arrival is applied.
        val tension = kotlin.math.sin(rainUnit(bead.age / .24f) * PI.toFloat()) * arrival
        // The drag term is 0 at drag 0 and 1, and reaches 1 at drag 0.5.
        val drag = kotlin.math.sin(at.drag * PI.toFloat())
        // At rest the drop is size·density wide and 0.86 of that tall. Full drag gives factors of
        // 0.77 and 1.40, stretching it downward. bead.shape becomes the outline seed and tension
        // becomes the impact.
        RecallRainPane(
            px(at.x, at.y),
            bead.size * density * (.39f * tension + 1f - .23f * drag),
            (.86f - .27f * tension + drag * .54f) * (bead.size * density),
            at.alpha * (if (bead.quiet) .66f else 1f),
            bead.shape,
            tension,
        )
    }
    if (still) return RecallRainFrame(panes = panes)
    return RecallRainFrame(
        panes = panes,
        fall = model.falls.filter { it.y in 0f..h + 1f }.map {
            RecallAirLine(
                px(
                    it.x - it.gx * .033f,
                    it.y - rainMix(9f, 25f, it.seed),
                ),
                px(it.x, it.y + 1f),
                it.r * .82f * density,
                if (it.quiet) .4f else .58f,
            )
        },
        film = model.traces.mapNotNull { film ->
            if (film.dy - film.y < 1.6f) null else RecallWetFilm(
                px(film.x, film.y),
                px(film.dx, film.dy),
                film.thickness * density,
                rainUnit(1f - film.age / film.life).pow(1.7f) * (if (film.quiet) .65f else 1f),
            )
        },
    )
}

// Shifts p by the lens distortion of every pane that covers it.
fun recallWetPoint(p: Offset, panes: List<RecallRainPane>): Offset {
    var pushed = Offset.Zero
    for (pane in panes) {
        // Coordinates are normalised by the ellipse radii, so d < 1 means p lies inside the pane.
        val x = (p.x - pane.at.x) / pane.rx
        val y = (p.y - pane.at.y) / pane.ry
        val d = x * x + y * y
        if (!(d >= 1f)) {
            // The falloff is opacity·(1−d)², which is full at the centre and a quarter at d = 0.5.
            val fall = (1f - d).let { pane.opacity * it * it }
            // The push comes from the offset from the centre, scaled plus sheared. Overlapping
            // panes add up. Example: a pane at (0,0) with rx = ry = 10 and opacity 1, and p =
            // (5,0), give d = 0.25 and fall = 0.5625, so p moves to about (8.15, −0.37).
            pushed += Offset(
                ((p.x - pane.at.x) * 1.12f + pane.rx * .21f * y) * fall,
                ((p.y - pane.at.y) * .94f - pane.ry * .13f * x) * fall,
            )
        }
    }
    return p + pushed
}

/**
 * Projects each pane centre onto segment a→b, clamped to the segment, and reports true if that
 * nearest point lies in a square box of half-side 1.12·max(rx, ry). A zero-length segment tests a
 * itself. An empty list gives false.
 */
fun recallRainTouches(a: Offset, b: Offset, panes: List<RecallRainPane>): Boolean {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val len = dx * dx + dy * dy
    return panes.any { pane ->
        val turn = if (len > 0f)
            rainUnit(((pane.at.x - a.x) * dx + (pane.at.y - a.y) * dy) / len) else 0f
        abs(a.x + dx * turn - pane.at.x) < max(pane.rx, pane.ry) * 1.12f &&
            abs(a.y + dy * turn - pane.at.y) < max(pane.rx, pane.ry) * 1.12f
    }
}

fun recallWetLine(
    a: Offset,
    b: Offset,
    drift: Offset,
    panes: List<RecallRainPane>,
    density: Float,
    plot: (Offset, Boolean) -> Unit,
) {
    val dx = b.x - a.x
    val dy = b.y - a.y
    // The line is sampled about every 0.9·density pixels, with the count held to 1..384. Example:
    // 90 px at density 2 gives 50 steps and 51 points.
    val n = ceil(hypot(dx, dy) / (density * 0.9f)).toInt().coerceIn(1, 384)
    for (i in 0..n) {
        val t = i.toFloat() / n
        // Samples are offset by drift before distortion and the offset is removed afterwards, so
        // panes are matched in the drifted space. The flag is true only for the first point.
        plot(recallWetPoint(Offset(a.x + dx * t, a.y + dy * t) + drift, panes) - drift, i == 0)
    }
}

fun DrawScope.drawRecallRain(frame: RecallRainFrame, position: Float) {
    // The lighter mist is used when position lies strictly between 0.44 and 1.56.
    val mist = Color(if (abs(position - 1f) < .56f) 0xffc1d9e6 else 0xff507789)
    val wet = Color(0xffc1e5e9)
    for (f in frame.fall) drawLine(
        Brush.linearGradient(listOf(mist.copy(alpha = 0f), mist.copy(alpha = f.opacity)), f.a, f.b),
        f.a,
        f.b,
        f.width,
        StrokeCap.Round,
    )
    for (w in frame.film) {
        val trail = w.b - w.a
        val path = Path().apply {
            moveTo(w.a.x, w.a.y)
            // The control point sits 0.6 dp left of a, 54% of the way down, so the trail bows
            // slightly.
            quadraticBezierTo(w.a.x - Dp(.6f).toPx(), w.a.y + trail.y * .54f, w.b.x, w.b.y)
        }
        drawPath(
            path,
            Brush.linearGradient(
                listOf(
                    mist.copy(alpha = 0f),
                    mist.copy(alpha = w.opacity * .30f),
                    wet.copy(alpha = w.opacity * .06f),
                ),
                w.a,
                w.b,
            ),
            style = Stroke(w.width, cap = StrokeCap.Round),
        )
    }
    for (p in frame.panes) {
        // The gradient runs from a bright upper-left to a dark tint below-right.
        drawPath(
            waterShape(p),
            Brush.linearGradient(
                listOf(
                    wet.copy(alpha = p.opacity * .24f),
                    wet.copy(alpha = p.opacity * .025f),
                    Color(0xff091719).copy(alpha = p.opacity * .16f),
                ),
                p.at - Offset(p.rx * .47f, p.ry * .81f),
                p.at + Offset(p.rx * .40f, p.ry * .86f),
            ),
        )
    }
}

// Wobbly closed outline of a drop, smoothed through the midpoints of 20 rim points.
private fun waterShape(pane: RecallRainPane): Path {
    val p = List(20) { i ->
        val a = i * PI / 10
        val bend = 1 +
            sin(3 * a + pane.seed * 6) * .073 +
            cos(5 * a + pane.seed * 3) * .049 +
            pane.impact * .072 * cos(2 * a + 1.9)
        val s = (sin(a) * bend).toFloat()
        // Where s is positive (below the centre on screen), the rim widens by up to 15%, making
        // the drop fuller at the bottom.
        val r = Offset((cos(a) * bend).toFloat() * (1 + max(s, 0f) * .15f), s)
        Offset(pane.at.x + r.x * pane.rx, pane.at.y + r.y * pane.ry)
    }
    return Path().apply {
        val start = (p.last() + p.first()) * .5f
        moveTo(start.x, start.y)
        p.forEachIndexed { i, v -> val m = (v + p[(i + 1) % p.size]) * .5f; quadraticBezierTo(v.x, v.y, m.x, m.y) }
        close()
    }
}
