/*
 * Shared building blocks for the query page: a text wrapper with page defaults, easing curves, a
 * cross-shaped soft glow, a glass surface, small canvas icons, a step badge and the query card
 * with its buttons. The card and its controls keep no state of their own beyond press and
 * animation state; they read and write the shared Session, Platform and CastFx objects, so other
 * code sees the query text, mode, open panels, picker and error through them. During layout the
 * card stores its own root rectangle, and the send button stores its center and rectangle, for
 * other code to read. The fold-out panels animate only the height of a clipping box around content
 * of fixed height, so their contents keep their layout as they open.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.requiredHeight
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.CircleShape
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.foundation.text.KeyboardActions
import com.tencent.kuikly.compose.foundation.text.KeyboardOptions
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Rect
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.Path
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.graphics.StrokeJoin
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.input.ImeAction
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.text.style.TextOverflow
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Takes sizes as plain floats and the weight as an Int, then converts them for the material3 Text;
 * a null lineHeight becomes 1.85 × fontSize (14.5 gives 26.825 sp), and overflow is clipped rather
 * than ellipsized.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: Float = 14.5f,
    color: Color = KY_INK,
    fontWeight: Int = 400,
    serif: Boolean = false,
    letterSpacing: Float = 0f,
    lineHeight: Float? = null,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
) = com.tencent.kuikly.compose.material3.Text(
    text = text, modifier = modifier, color = color,
    fontSize = fontSize.sp, fontWeight = FontWeight(fontWeight), fontFamily = if (serif) FontFamily.Serif else null,
    letterSpacing = letterSpacing.sp, textAlign = textAlign,
    lineHeight = (lineHeight ?: fontSize * 1.85f).sp,
    overflow = TextOverflow.Clip, maxLines = maxLines,
)

val KY_EASE_OUT = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

val KY_EASE_IO = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/**
 * Paints two full-canvas rectangles, a horizontal gradient that peaks at cx and a vertical one
 * that peaks at cy, so the glow is a plus-shaped pair of bands that is brightest where they cross,
 * not a radial falloff.
 */
fun DrawScope.softGlow(
    cx: Float,
    cy: Float,
    radius: Float,
    color: Color,
    alpha: Float,
    rings: Int = 46,
) {
    val w = size.width
    val h = size.height
    // Returns early until the canvas has a size, because glowStops divides positions by width and
    // height.
    if (w <= 0f || h <= 0f) return
    // Each band gets 0.58 of the requested alpha; where the bands overlap, alpha 1 composites to 1
    // − 0.42² ≈ 0.82.
    val a = alpha * 0.58f
    drawRect(
        brush = Brush.horizontalGradient(*glowStops(cx, radius, w, color, a)),
    )
    drawRect(
        brush = Brush.verticalGradient(*glowStops(cy, radius, h, color, a)),
    )
}

// Gradient stops along one axis: alpha falls off linearly from the center over the radius.
private fun glowStops(
    center: Float,
    r: Float,
    total: Float,
    c: Color,
    a: Float,
): Array<Pair<Float, Color>> {
    // A zero length still returns two stops, both fully transparent, so the brush always gets at
    // least two.
    if (total <= 0f) return arrayOf(0f to c.copy(alpha = 0f), 1f to c.copy(alpha = 0f))
    val c0 = center / total
    // The floor keeps alphaAt from dividing by zero when the radius is zero or negative.
    val delta = (r / total).coerceAtLeast(0.0001f)
    // Alpha falls off linearly with distance from c0 and is clamped to 0..1. Example: center 50,
    // radius 25, total 100 gives c0 0.5 and delta 0.25, so the stops are 0→0, 0.25→0, 0.5→a,
    // 0.75→0 and 1→0.
    fun alphaAt(x: Float): Float = (a * (1f - kotlin.math.abs(x - c0) / delta)).coerceIn(0f, 1f)
    val candidates = ArrayList<Float>(3).apply {
        add(0f)
        val cc = c0.coerceIn(0f, 1f)
        // The center is added only when it lies strictly inside, so it never duplicates the 0 or 1
        // endpoint.
        if (cc > 0.0005f && cc < 0.9995f) add(cc)
        // Where the falloff reaches 0 (c0 ± delta) is a stop too, so nothing glows past the radius.
        add((c0 - delta).coerceIn(0f, 1f)); add((c0 + delta).coerceIn(0f, 1f))
        add(1f)
        sort()
    }
    val out = ArrayList<Pair<Float, Color>>(3)
    var last = -1f
    for (p in candidates) {
        // Sorted candidates can repeat, for example when c0 − delta clamps to 0, so repeats are
        // nudged 0.0005 up to keep offsets strictly increasing, and a nudge past 1 is dropped; the
        // color still uses the un-nudged position p.
        var x = if (p <= last) last + 0.0005f else p
        if (x > 1f) x = 1f
        if (x <= last) continue
        last = x
        out += x to c.copy(alpha = alphaAt(p))
    }
    if (out.size == 1) out += 1f to c.copy(alpha = 0f)
    return out.toTypedArray()
}

/**
 * Clips to the shape, then fills a vertical gradient: a light band over the top 7%, a flat body to
 * 86%, then surface2 at the bottom. In dark mode the top uses the ink color at 0.34 instead of
 * white at 0.94. Content is centered in a full-size inner box.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    dense: Boolean = false,
    content: @Composable () -> Unit,
) {
    val def = Skin.def
    val l = def.surface.copy(alpha = if (Skin.dark) 0.86f else 0.72f)
    val l1 = (if (Skin.dark) def.ink else Color.White).copy(alpha = if (Skin.dark) 0.34f else 0.94f)
    val l2 = def.surface2.copy(alpha = if (Skin.dark) 0.90f else 0.68f)
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                brush = Brush.verticalGradient(
                    0f to l1,
                    0.07f to l,
                    0.86f to l,
                    1f to l2,
                ),
            )
            .border(Skin.borderW, glassEdge, shape),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

/**
 * Drawn on a 16-unit grid scaled by s, so it follows the canvas size; four lines of 1.13 units,
 * each lower one shorter than or equal to the one above.
 */
@Composable
fun MenuGlyph() {
    Canvas(modifier = Modifier.size(16.dp)) {
        val c = KY_DIM
        val s = size.width / 16f
        fun g(x: Float, y: Float): Offset = Offset(x * s, y * s)
        val w = 1.13f * s
        drawLine(c, g(2.7f, 3.3f), g(13.4f, 3.3f), w)
        drawLine(c, g(2.7f, 6.7f), g(13.4f, 6.7f), w)
        drawLine(c, g(2.7f, 10f), g(9.3f, 10f), w)
        drawLine(c, g(2.7f, 13.3f), g(6.7f, 13.3f), w)
    }
}

/**
 * A stroked ring of radius 6.2 units with three filled dots inside its upper left, on a 16-unit
 * grid.
 */
@Composable
fun SkinGlyph() {
    Canvas(modifier = Modifier.size(16.dp)) {
        val c = KY_DIM
        val s = size.width / 16f
        fun g(x: Float, y: Float): Offset = Offset(x * s, y * s)
        drawCircle(c, 6.2f * s, g(8f, 8f), style = Stroke(width = 1.07f * s))
        val dot = 1.1f * s
        drawCircle(c, dot, g(5.1f, 7.6f))
        drawCircle(c, dot, g(6.9f, 4.9f))
        drawCircle(c, dot, g(10.1f, 5.2f))
    }
}

/**
 * Drawn on a 24-unit grid squeezed into 16 dp: a ring of radius 4 plus eight rays, four on the
 * axes and four on the diagonals.
 */
@Composable
fun SunGlyph() {
    Canvas(modifier = Modifier.size(16.dp)) {
        val c = KY_DIM
        val s = size.width / 24f
        val w = 1.6f * s
        drawCircle(c, 4f * s, Offset(12f * s, 12f * s), style = Stroke(width = w))
        for ((a, b) in listOf(
            Offset(12f, 2f) to Offset(12f, 5f),
            Offset(12f, 19f) to Offset(12f, 22f),
            Offset(2f, 12f) to Offset(5f, 12f),
            Offset(19f, 12f) to Offset(22f, 12f),
            Offset(4.9f, 4.9f) to Offset(7f, 7f),
            Offset(17f, 17f) to Offset(19.1f, 19.1f),
            Offset(19.1f, 4.9f) to Offset(17f, 7f),
            Offset(7f, 17f) to Offset(4.9f, 19.1f),
        )) {
            drawLine(c, Offset(a.x * s, a.y * s), Offset(b.x * s, b.y * s), w)
        }
    }
}

/**
 * The outer arc sweeps 238.4° around center (11.82, 12.18) with radius 8.5; the second arc sweeps
 * back −180° around (14.75, 9.25) with radius about 7.42, cutting the crescent's hollow before the
 * path closes.
 */
@Composable
fun MoonGlyph() {
    Canvas(modifier = Modifier.size(16.dp)) {
        val c = KY_DIM
        val s = size.width / 24f
        val path = Path()
        path.moveTo(20f * s, 14.5f * s)
        path.arcTo(Rect(3.32f * s, 3.68f * s, 20.32f * s, 20.68f * s), 15.8f, 238.4f, false)
        path.arcTo(Rect(7.3254f * s, 1.8254f * s, 22.1746f * s, 16.6746f * s), 225f, -180f, false)
        path.close()
        drawPath(path, c, style = Stroke(width = 1.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Shows the step glyph and slides a "· label" tag out next to it. A new step or a tap opens the
 * tag, timers close it, and Session.stepLabelClosed can hide it from outside at any time.
 */
@Composable
fun StepBadge(step: String, label: String) {
    var open by remember { mutableStateOf(false) }
    // Keyed on step, so a new step clears the shared closed flag and restarts the 3 s window,
    // cancelling the previous one.
    LaunchedEffect(step) {
        Session.stepLabelClosed = false
        open = true
        delay(3000)
        open = false
    }
    // Each tap bumps this counter, which restarts the effect below and cancels its pending delay;
    // the initial 0 is skipped so the first composition doesn't schedule a close.
    var tapAt by remember { mutableStateOf(0) }
    LaunchedEffect(tapAt) {
        if (tapAt > 0) {
            delay(2000)
            open = false
        }
    }
    val shown = open && !Session.stepLabelClosed
    // All three follow the same target but end at different times (fade 300, shrink 460, reveal
    // 500 ms). KY_EASE_BACK overshoots, so values run briefly past 1 on opening and below 0 on
    // closing.
    val reveal by animateFloatAsState(if (shown) 1f else 0f, tween(500, easing = KY_EASE_BACK))
    val shrink by animateFloatAsState(if (shown) 1f else 0f, tween(460, easing = KY_EASE_BACK))
    val fade by animateFloatAsState(if (shown) 1f else 0f, tween(300, easing = KY_EASE_BACK))
    // When shown, the glyph shrinks from 21 to 17 sp, the label widens from 0 to 50 dp and the gap
    // from 0 to 7 dp, and the label slides from −5 to 0 px.
    val glyphSize = 21f - shrink * 4f
    val labelW = reveal * 50f
    val labelX = reveal * 5f - 5f
    val gap = reveal * 7f
    Row(
        modifier = Modifier
            .height(40.dp)
            .tapNoIndication {
                open = true
                Session.stepLabelClosed = false
                tapAt = tapAt + 1
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Session.stepGlyphOverride, when set, replaces the step text shown.
        Text(Session.stepGlyphOverride ?: step, fontSize = glyphSize, color = KY_INK, serif = true, lineHeight = 21f)
        // The threshold removes the label near zero, and this also covers the dip below zero from
        // the overshooting easing, so a negative width never reaches Modifier.width.
        if (reveal > 0.002f) {
            Spacer(Modifier.width(gap.dp))
            Box(
                modifier = Modifier
                    .width(labelW.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .graphicsLayer {
                        alpha = fade
                        translationX = labelX
                    },
            ) {
                Text("\u00b7 $label", fontSize = 12f, color = KY_DIM, lineHeight = 18f, maxLines = 1)
            }
        }
    }
}

@Composable
fun AskCard(onCast: () -> Unit) {
    val shape = RoundedCornerShape(Skin.rCard)
    // shellT fades the whole card with Session.cardShellOn. revealT and yT separately fade and
    // lift the contents with Session.cardReveal, so the shell can appear before its contents.
    val shellT by animateFloatAsState(if (Session.cardShellOn) 1f else 0f,
        tween(180, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)))
    Box(
        modifier = Modifier.fillMaxWidth()
            .onGloballyPositioned { c ->
                val p = c.localToRoot(Offset.Zero)
                // Stores the card's root-space origin and pixel size as [x, y, width, height] on
                // every layout pass.
                Session.cardRect = floatArrayOf(p.x, p.y, c.size.width.toFloat(), c.size.height.toFloat())
            }
            .graphicsLayer { alpha = shellT }
            .clip(shape)
            .glassMaterial(shape),
        contentAlignment = Alignment.TopStart,
    ) {
        val revealT by animateFloatAsState(if (Session.cardReveal) 1f else 0f,
            tween(420, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)))

        // Lifts the contents from 7 dp below to their place in 340 ms, slightly faster than the
        // 420 ms fade.
        val yT by animateFloatAsState(if (Session.cardReveal) 1f else 0f,
            tween(
                340,
                easing = CubicBezierEasing(0.20f, 0.70f, 0.25f, 1f)
            ),
        )
        val d = LocalDensity.current
        Column(
            modifier = Modifier.fillMaxWidth()
                .offset(y = ((1f - yT) * 7f).dp)
                              .graphicsLayer { alpha = revealT }
                              .padding(14.dp, 10.dp, 14.dp, 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // The field's width in dp, filled in after layout; it is 0 on the first pass, so
            // fieldRows reports one row until the field has been measured.
            var fieldW by remember { mutableStateOf(0f) }
            val lineH = 27.2f
            val rows = fieldRows(Session.q, fieldW)

            // One line takes 30 dp and each extra row adds 27.2, so 3 rows give 84.4 dp; the outer
            // box adds 30 dp below the field.
            val fieldDp = 30f + (rows - 1) * lineH
            Box(modifier = Modifier.fillMaxWidth().height((fieldDp + 30f).dp), contentAlignment = Alignment.TopStart) {
                // The hint shares the box with the field and is drawn first, only while Session.q
                // is empty.
                if (Session.q.isEmpty()) {
                    Text("问具体的事。例如「我这次面试能过吗」", fontSize = 16f, color = KY_DIM2, lineHeight = lineH, maxLines = 1)
                }

                // Editing is turned off while Session.splashOn is set. The Send key casts only a
                // non-blank query and hides the keyboard first.
                BasicTextField(
                    value = Session.q,
                    onValueChange = { Session.q = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(fieldDp.dp)
                        .onGloballyPositioned { c -> fieldW = c.size.width / d.density },
                    enabled = !Session.splashOn,
                    textStyle = TextStyle(
                        color = KY_INK,
                        fontSize = 16.sp,
                        lineHeight = lineH.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        if (Session.q.isNotBlank()) { dismissIme(); onCast() }
                    }),
                    maxLines = 4,
                    cursorBrush = SolidColor(KY_INK),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ModeSeg()
                Spacer(Modifier.weight(1f))
                DetailButton()
                Spacer(Modifier.width(8.dp))
                // The button also checks for a blank query itself, so the enabled flag and the tap
                // check agree.
                GoButton(onClick = { dismissIme(); onCast() }, enabled = Session.q.isNotBlank())
            }
            // The compact number row opens to 44 dp in "num" mode and collapses whenever the more
            // panel is open.
            val numT by animateFloatAsState(
                if (Session.mode == "num" && !Session.moreOpen) 44f else 0f,
                tween(200, easing = KY_EASE_IO),
            )
            // The inner column keeps a fixed 44 dp height inside a clipped box whose height
            // animates, so the row is revealed rather than squeezed; below 0.5 dp the row is not
            // composed at all.
            if (numT > 0.5f) Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(numT.dp)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().requiredHeight(44.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(8.dp))
                    NumRowCompact()
                    Spacer(Modifier.height(6.dp))
                }
            }
            val moreOpenNow = Session.moreOpen
            val bgH = if (Session.bgOpen) 92f else 0f
            // The open panel height: 272 dp, or 364 dp with the background section open.
            // DetailButton repeats this sum to compute its keyboard anchor, so both must change
            // together.
            val moreFull = bgH + 24f + 10f + 192f + 10f + 36f
            val moreT by animateFloatAsState(
                if (moreOpenNow) moreFull else 0f,
                tween(260, easing = KY_EASE_IO),
            )
            // Same reveal pattern as the number row: fixed-height content clipped by an animated
            // box, removed below 0.5 dp.
            if (moreT > 0.5f) Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(moreT.dp)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().requiredHeight(moreFull.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(10.dp))
                    BgFold()
                    Spacer(Modifier.height(10.dp))
                    DetailPanel()
                    Spacer(Modifier.height(10.dp))
                    CatCapsule()
                }
            }
            // The error appears only when the flag is on and there is text to show.
            if (Session.errOn && Session.err.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(Session.err, fontSize = 11.5f, color = KY_ACCENT, fontWeight = 500, lineHeight = 18f)
            }
        }
    }
}

// Estimates how many lines the query wraps to at the given field width (in dp), capped at 4.
private fun fieldRows(s: String, wDp: Float): Int {
    if (wDp <= 0f) return 1
    var rows = 0
    // Each newline-separated paragraph counts at least one row, so an empty query still counts as
    // 1.
    for (para in s.split('\n')) {
        var u = 0f
        var n = 1
        for (c in para) {
            // Characters above U+2E80 count 16.2 dp and all others 8.6 dp. A character that
            // overflows starts the next row: at width 100, six wide characters fill 97.2, and the
            // seventh reaches 113.4, making 2 rows.
            val w = if (c > '\u2E80') 16.2f else 8.6f
            u += w
            if (u > wDp) {
                n++
                u = w
            }
        }
        rows += n
    }
    return rows.coerceIn(1, 4)
}

// 报数模式下收起时的一行三数（与 DetailPanel 的数字行相同）
@Composable
private fun NumRowCompact() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        NumStep(0)
        Spacer(Modifier.width(6.dp))
        NumStep(1)
        Spacer(Modifier.width(6.dp))
        NumStep(2)
    }
}

// 事类胶囊：显示当前事类，点开事类选择器；高 36，即 moreFull 的最后一项
@Composable
private fun CatCapsule() {
    // Looks up Session.catSel among the CAT_OPTS pairs (key, text); an unknown key is shown as is.
    // Tapping sets Session.picker to "cat".
    val label = CAT_OPTS.firstOrNull { it.first == Session.catSel }?.second ?: Session.catSel
    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(999.dp))
            .glassMaterial(RoundedCornerShape(999.dp), control = true)
            .tapNoIndication { Session.picker = "cat" }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, fontSize = 13f, color = KY_INK, lineHeight = 20f, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        CaretGlyph()
    }
}

/**
 * A round button whose plus icon rotates 45° into a cross while the more panel is open. A press
 * drives the glass pressed state, 90 ms in and 180 ms out.
 */
@Composable
private fun DetailButton() {
    var p by remember { mutableStateOf(false) }
    val t by animateFloatAsState(
        if (p) 1f else 0f,
        tween(if (p) 90 else 180, easing = KY_EASE_OUT),
    )
    val open = Session.moreOpen
    val d = LocalDensity.current
    val rot by animateFloatAsState(
        if (open) 45f else 0f,
        tween(260, easing = KY_EASE_IO),
    )
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(999.dp))
            .glassMaterial(
                RoundedCornerShape(999.dp),
                pressed = t,
                control = true,
            )
            .tapPressable(
                onPress = { p = it },
                onTap = {
                    if (open) {
                        // Closing also clears the keyboard anchor flags that opening may have set.
                        Session.moreOpen = false
                        Platform.anchorOn = false
                        Platform.padDriven = false
                    } else {
                        Session.detailOpen = true
                        Session.moreOpen = true
                        // If the keyboard is up on opening, this keeps the keyboard's padding and
                        // anchors a pad equal to the keyboard height minus the panel height,
                        // floored at 0, then hides the keyboard. Example: 900 px of keyboard and a
                        // 272 dp panel at density 3 (816 px) leave 84 px, that is 28 dp.
                        if (Platform.imeVisible) {
                            val bgH = if (Session.bgOpen) 92f else 0f
                            val foldPx = with(d) { (bgH + 24f + 10f + 192f + 10f + 36f).dp.toPx().toInt() }
                            Platform.anchorKbPx = Platform.imePadPx
                            Platform.anchorPadDp = with(d) { (Platform.anchorKbPx - foldPx).coerceAtLeast(0).toDp().value }
                            Platform.anchorOn = true
                            Platform.padDriven = true
                            Platform.hideIme?.invoke()
                        }
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val ink = KY_INK
        Canvas(
            modifier = Modifier.size(14.dp)
                .graphicsLayer { rotationZ = rot },
        ) {
            val s = size.width / 14f
            fun g(x: Float, y: Float): Offset = Offset(x * s, y * s)
            drawLine(ink, g(7f, 1.4f), g(7f, 12.6f), 1.5f * s, StrokeCap.Round)
            drawLine(ink, g(1.4f, 7f), g(12.6f, 7f), 1.5f * s, StrokeCap.Round)
        }
    }
}

/**
 * A 48 dp touch area around a 36 dp glass disc; the press squash applies only while enabled. Each
 * layout writes the button's root-space center to CastFx and its rectangle to Session.sendRect.
 */
@Composable
private fun GoButton(onClick: () -> Unit, enabled: Boolean) {
    var p by remember { mutableStateOf(false) }
    val sq by animateFloatAsState(
        if (p && enabled) 1f else 0f,
        tween(if (p) 90 else 180, easing = KY_EASE_OUT),
    )
    Box(
        modifier = Modifier
            .size(48.dp)
            .onGloballyPositioned { c ->
                val o = c.localToRoot(Offset.Zero)
                CastFx.fromX = o.x + c.size.width / 2f
                CastFx.fromY = o.y + c.size.height / 2f
                Session.sendRect = floatArrayOf(o.x, o.y, c.size.width.toFloat(), c.size.height.toFloat())
            }
            .tapPressable(
                onPress = { p = it },
                onTap = { if (enabled && Session.q.isNotBlank()) onClick() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val circle = CircleShape
        Box(
            modifier = Modifier
                .size(36.dp)
                .graphicsLayer { alpha = if (enabled) 1f else 0.30f }
                .clip(circle)
                .glassMaterial(circle, pressed = sq, control = true),
            contentAlignment = Alignment.Center,
        ) {
            ArrowGlyph(KY_INK)
        }
    }
}

/**
 * A right-pointing arrow on a 19-unit grid: a shaft plus two head strokes that meet at x 14.4.
 */
@Composable
fun ArrowGlyph(color: Color) {
    Canvas(modifier = Modifier.size(19.dp)) {
        val s = size.width / 19f
        fun g(x: Float, y: Float): Offset = Offset(x * s, y * s)
        drawLine(color, g(3.9f, 9.5f), g(14.2f, 9.5f), 1.5f * s)
        drawLine(color, g(9.8f, 4.9f), g(14.4f, 9.5f), 1.5f * s)
        drawLine(color, g(9.8f, 14.1f), g(14.4f, 9.5f), 1.5f * s)
    }
}

/**
 * A downward V on an 8-unit grid, used as the category capsule's dropdown mark.
 */
@Composable
fun CaretGlyph() {
    Canvas(modifier = Modifier.size(8.dp)) {
        val c = KY_DIM
        val s = size.width / 8f
        fun g(x: Float, y: Float): Offset = Offset(x * s, y * s)
        drawLine(c, g(1f, 2.5f), g(4f, 5.5f), 1f * s)
        drawLine(c, g(7f, 2.5f), g(4f, 5.5f), 1f * s)
    }
}

val KY_EASE_IN = CubicBezierEasing(0.4f, 0f, 1f, 1f)

/**
 * The first control point's y of 1.3 makes the curve overshoot its target before it settles;
 * StepBadge relies on this for its springy reveal.
 */
val KY_EASE_BACK = CubicBezierEasing(0.34f, 1.3f, 0.5f, 1f)
