/*
 * Builds the reading page for the cast held in Session. When both the context and the cast exist,
 * one lazy list item stacks these parts: the three gua names with the hour and the question, an
 * animated ring of palaces, a lunar-date chip, and a button that calls onNext. Otherwise it shows
 * a hint whose button calls onBack. WalkRing runs its own reveal through a counter n that a
 * coroutine steps from 0 to 3. That counter decides when the selected cell scales and fades in and
 * which 天/地/人 tags show.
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
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context
import com.torsatra.k.judge.GONG
import com.torsatra.k.judge.lunarOf
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * This is a getter with no backing field, so every read fetches the accent from Skin.def again.
 */
val KY_ACCENT: Color
    get() = Skin.def.accent

// MARK: - 起卦内容

/** 卦页内容：没有卦时显示提示，否则在列表中展示卦面。 */
@Composable
internal fun GuaContent(onNext: () -> Unit, active: Boolean, onBack: () -> Unit = {}) {
    // Both values come from Session. If either is null, the hint is shown and the function returns
    // early, so everything below can use ctx and cast as non-null.
    val ctx = Session.ctx
    val cast = Session.cast
    if (ctx == null || cast == null) {
        NoGuaHint(onBack)
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(start = 44.dp, top = 115.dp, end = 44.dp).padding(bottom = 71.dp)) {
        item {
            Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                GuaInfo(ctx, cast)
                Spacer(Modifier.height(10.dp))
                // The final palace is the selected cell; the three palace indices are the 天/地/人 hits.
                WalkRing(cast.gi[2], cast.gi, active)
                Spacer(Modifier.height(11.dp))
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Chip("农历", lunarText(cast))
                }
                Spacer(Modifier.height(8.dp))
                // The button only forwards the tap to onNext; any navigation is up to the caller.
                PrimaryButton("看卦辞", onNext)
            }
        }
    }
}

// MARK: - 六宫环

/** 起卦那天的农历：按日期起卦用卦里的农历，其余按今天换算。 */
private fun lunarText(cast: Cast): String {
    // Today's date is computed on every call, even when the cast already carries a lunar date.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The fallbacks run in order: the cast's own lunar date, then today converted by lunarOf, then
    // "—" if that conversion returns null.
    val ld = cast.lunar ?: lunarOf(today.year, today.monthNumber, today.dayOfMonth) ?: return "—"
    // Only leap == 1 adds the 闰 prefix, so m=3, d=15, leap=1 gives "闰3 月15 日".
    return (if (ld.leap == 1) "闰" else "") + "${ld.m} 月${ld.d} 日"
}

/** 六宫环：虚线圆上排六宫，选中的宫放大高亮，命中的天/地/人依次标出。 */
@Composable
internal fun WalkRing(selected: Int, hits: List<Int>, active: Boolean) {
    // n is the reveal step. Tag j becomes visible once n > j, and the selected cell animates in
    // when n reaches 3.
    var n by remember { mutableStateOf(0) }
    // With key Unit the effect starts once, when the ring enters composition, and does not restart
    // on recomposition.
    LaunchedEffect(Unit) {
        delay(760L)
        // n becomes 1 at 760 ms, 2 at 990 ms and 3 at 1220 ms, so 天, 地 and 人 appear in that order.
        for (i in 1 until 4) {
            n = i
            delay(230L)
        }
    }
    // The second control point has y = 1.4, so the curve overshoots past 1 before settling, which
    // gives the scale a small bounce.
    val cellIn by animateFloatAsState(if (n >= 3) 1f else 0f, tween(260, easing = CubicBezierEasing(0.34f, 1.4f, 0.5f, 1f)))
    val cellAlpha by animateFloatAsState(if (n >= 3) 1f else 0f, tween(240, easing = KY_EASE_OUT))

    Box(Modifier.size(292.dp), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val radius = size.width * 0.3561644f
            // Only even segments are drawn, so 72 segments give 36 dashes, each spanning 5° with a
            // 5° gap.
            val segments = 72
            // 虚线圆：只画偶数段
            for (s in 0 until segments) {
                if (s % 2 == 0) {
                    val color = Color(0.043f, 0.043f, 0.047f, 0.13f)
                    val a0 = s / segments.toFloat() * TWO_PI
                    val start = Offset(cos(a0) * radius + cx, sin(a0) * radius + cy)
                    val a1 = (s + 1) / segments.toFloat() * TWO_PI
                    // The stroke width is a fraction of the canvas width, so the dashes scale with
                    // the 292 dp box.
                    drawLine(color, start, Offset(cos(a1) * radius + cx, sin(a1) * radius + cy), strokeWidth = size.width * 0.004f)
                }
            }
        }
        GONG.forEachIndexed { i, it ->
            val a = (i * 60.0 - 90.0) * 3.14159265 / 180.0
            val r = 104f
            // 按 2.75 倍坐标算：环心 401.5、半格 101.75，再换回 dp
            val x = (cos(a) * r * 2.75).toFloat()
            val y = (sin(a) * r * 2.75).toFloat()
            // Worked example for i=0: x=0 and y=-286, so left=(401.5-101.75)/2.75=109 and
            // top=(401.5-286-101.75)/2.75=5. The 74 dp cell is then centred at (146, 42), 104 dp
            // above the box centre.
            val left = (x + 401.5f - 101.75f) / 2.75f
            val top = (401.5f + y - 101.75f) / 2.75f
            val on = i == selected
            // Only the selected cell is scaled, up to 1.08 at cellIn=1, with the overshoot briefly
            // going past that.
            Column(Modifier.offset(left.dp, top.dp).size(74.dp).graphicsLayer {
                    if (on) {
                        val s = cellIn * 0.08f + 1f
                        scaleX = s; scaleY = s
                    }
                }.clip(RoundedCornerShape(999.dp)).background(if (on) KY_ACCENT_BG2.copy(alpha = KY_ACCENT_BG2.alpha * cellAlpha) else Color.Transparent).border(width = if (on) 1.dp else 0.dp, color = if (on) KY_ACCENT_LINE else Color.Transparent, shape = RoundedCornerShape(999.dp)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Each pair holds the position in hits and its label. Position 0 is 天, 1 is 地 and
                // any later position is 人. When palaces repeat, one cell collects several tags:
                // hits=[2,2,5] puts 天·地 on cell 2.
                val layer = hits.withIndex().mapNotNull { (j, v) ->
                    if (v == i) Pair(j, if (j == 0) "天" else if (j == 1) "地" else "人") else null
                }
                if (layer.isNotEmpty()) {
                    // Filtering by n > j makes each tag appear at its own reveal step instead of
                    // all at once.
                    val tags = layer.filter { n > it.first }.map { it.second }
                    if (tags.isNotEmpty()) {
                        // The tags sit at alpha 0.6 until the cell appears, then rise to 1.0 as
                        // cellAlpha reaches 1.
                        Box(Modifier.graphicsLayer { alpha = cellAlpha * 0.4f + 0.6f }, contentAlignment = Alignment.TopStart) {
                            Text(tags.joinToString("·"), fontSize = 9f, color = KY_ACCENT, lineHeight = 12f)
                        }
                    }
                }
                // The palace name is the GONG element itself. The selected palace uses the accent
                // colour and weight 600.
                Text(it, fontSize = 15f, color = if (on) KY_ACCENT else KY_INK, fontWeight = if (on) 600 else 400, serif = true, lineHeight = 17f)
            }
        }
        Column(Modifier.align(Alignment.Center).width(124.8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("天 · 地 · 人", fontSize = 9.5f, color = KY_DIM2, letterSpacing = 1.9f, lineHeight = 12f)
        }
    }
}

// MARK: - 卦徽

@Composable
internal fun GuaInfo(context: Context, cast: Cast) {
    // cast.g is read at indices 0 to 2, so it must hold at least three names.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(cast.g[0], fontSize = 23f, color = KY_DIM, serif = true, letterSpacing = 2.9f, lineHeight = 31f)
            Text("·", Modifier.padding(horizontal = 10.dp), fontSize = 15f, color = KY_DIM2, lineHeight = 31f)
            Text(cast.g[1], fontSize = 21f, color = KY_DIM, serif = true, letterSpacing = 2.9f, lineHeight = 29f)
            Text("·", Modifier.padding(horizontal = 9.dp), fontSize = 14f, color = KY_DIM2, lineHeight = 29f)
            Text(cast.g[2], fontSize = 21f, color = KY_DIM, serif = true, letterSpacing = 2.9f, lineHeight = 29f)
            Text(cast.ziName + "时", Modifier.padding(start = 11.dp), fontSize = 12.5f, color = KY_DIM2, lineHeight = 24f)
        }
        // The question from the context is centred below the names and wraps within 16 dp side
        // padding.
        val q = context.q
        Text(q, Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp), fontSize = 12.5f, color = KY_DIM2, lineHeight = 21.9f, textAlign = TextAlign.Center)
    }
}

// MARK: - 玻璃小标签 + 主钮

/** 玻璃小标签：标签名 + 值。 */
@Composable
private fun Chip(label: String, value: String) {
    // The row is clipped to the pill shape before glassMaterial is applied, so the glass stays
    // inside the rounded outline.
    Row(Modifier.height(31.dp).clip(RoundedCornerShape(999.dp)).glassMaterial(RoundedCornerShape(999.dp), control = true).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 12f, color = KY_DIM2, lineHeight = 31f)
        Spacer(Modifier.width(7.dp))
        Text(value, fontSize = 12f, fontWeight = 500, lineHeight = 31f)
    }
}

/** 全宽玻璃主钮。 */
@Composable
internal fun PrimaryButton(label: String, onClick: () -> Unit) {
    // The whole full-width pill is the tap target, and tapNoIndication gives no pressed feedback.
    Box(Modifier.fillMaxWidth().height(58.dp).tapNoIndication { onClick() }.clip(RoundedCornerShape(999.dp)).glassMaterial(RoundedCornerShape(999.dp), control = true, primary = true), contentAlignment = Alignment.Center) {
        Text(label, fontSize = 18f, color = KY_PRIMARY_LABEL, fontWeight = 500, letterSpacing = 4.32f, lineHeight = 22f)
    }
}

/** 没有卦时的提示与返回按钮。 */
@Composable
internal fun NoGuaHint(onBack: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("还没起卦", fontSize = 15f, color = KY_DIM2, lineHeight = 24f)
            Spacer(Modifier.height(8.dp))
            Text("回壹页把所问写清楚，起一卦就有这一页了", fontSize = 12.5f, color = KY_DIM2, lineHeight = 20f)
            Spacer(Modifier.height(20.dp))
            // With GuaContent's default onBack, tapping this button does nothing.
            Box(Modifier.clip(RoundedCornerShape(999.dp)).glassMaterial(RoundedCornerShape(999.dp), control = true).tapNoIndication { onBack() }.padding(horizontal = 18.dp, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
                Text("去问卦", fontSize = 13f, color = KY_INK, lineHeight = 20f)
            }
        }
    }
}
