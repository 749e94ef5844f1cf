package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.rememberLazyListState
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.buildBlocks
import com.torsatra.k.judge.quickRead
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.math.max
import kotlin.math.min

/** Contrast colour for [accent]: hue turned by half a circle, lightness moved to the
 *  other side; near-grey colours are returned unchanged. */
fun jycOf(accent: Color): Color {
    val r = accent.red
    val g = accent.green
    val b = accent.blue
    val mx = max(r, max(g, b))
    val mn = min(r, min(g, b))
    var l = (mx + mn) / 2f
    val d = mx - mn
    // Below 0.04 the colour is near grey, so it is returned unchanged; this also keeps d above
    // zero for the divisions below.
    if (d < 0.04f) return accent
    val s = d / (if (l < 0.5f) mx + mn else 2f - mx - mn)
    val hue = if (mx == r) {
        (g - b) / d + (if (g < b) 6f else 0f)
    } else if (mx == g) {
        (b - r) / d + 2f
    } else {
        (r - g) / d + 4f
    }
    // Hue in turns plus half a turn, wrapped into 0..1; pure red (hue 0) becomes 0.5.
    val h = (hue / 6f + 0.5f) % 1f
    // Light colours get 0.28 and dark ones 0.72; lightness from 0.35 to 0.6 is kept.
    if (l > 0.6f) {
        l = 0.28f
    } else if (l < 0.35f) {
        l = 0.72f
    }
    val q = if (l < 0.5f) (s + 1f) * l else l + s - s * l
    val p = l * 2f - q

    // HSL → RGB channel
    fun ch(p: Float, q: Float, t0: Float): Float {
        var t = t0
        // h ± 1/3 can fall outside 0..1, so wrap it first.
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        if (t < 1f / 6f) return p + (q - p) * 6f * t
        if (t < 1f / 2f) return q
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f
        return p
    }

    return Color(ch(p, q, h + 1f / 3f), ch(p, q, h), ch(p, q, h - 1f / 3f), accent.alpha)
}

/** Accent colour of the current skin. */
val KY_JYC: Color get() = Skin.def.jyc

@Composable
private fun Conclusion(conclusion: String, large: Boolean) {
    Text(
        conclusion,
        fontSize = if (large) 34f else 15.5f,
        color = KY_JYC,
        fontWeight = 500,
        lineHeight = if (large) 40.1f else 31f,
    )
}

@Composable
fun JieContent(persist: Boolean = true, onError: () -> Unit = {}) {
    val cx = Session.ctx
    val r = Session.cast
    // With no reading or no cast, only the hint is shown.
    if (cx == null || r == null) {
        NoGuaHint(onError)
        return
    }
    val blocks = buildBlocks(cx)
    val scope = rememberCoroutineScope()

    val recId = Session.recId
    // Rule-based quick reading, recomputed when the reading changes.
    val quickJudge = remember(recId, cx) {
        quickRead(cx, Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))
    }
    val aiJudge = Session.askAnswer
    LaunchedEffect(persist, recId, quickJudge) {
        // Write only if the same reading is still current, so a stale quick reading never lands on
        // another record.
        if (!persist || Session.recId != recId || Session.ctx !== cx) return@LaunchedEffect
        RecStore.updateDuanci(recId, quickJudge, false)
    }

    // ── This page's state (heights in px). ──
    val expandPopH = remember { mutableStateOf(0) }
    val xjieIdx = remember { mutableStateOf(0) }
    val infoBoxH = remember { mutableStateOf(56) }
    val bottomBarH = remember { mutableStateOf(0) }

    // Panel height: screen height minus the page's top area, the info box and a margin;
    // the tab area is what is left of it after the measured parts.
    val scale = LocalDensity.current.density  // px per dp
    // Without a known screen height, 2400 px is used. With density 3 and a 56 px info box, the
    // panel is 800 − 115 − 71 − 18.7 − 20 ≈ 575 dp, and never less than 280.
    val maxPopH = max(280f, (if (Platform.screenH > 0) Platform.screenH else 2400) / scale - 115f - 71f
            - infoBoxH.value / scale - 20f)
    val tabH = max(90f, maxPopH - (expandPopH.value + xjieIdx.value) / scale - 14f)
    val scroll = rememberLazyListState()

    val modifier = Modifier.fillMaxSize().padding(start = 44.dp, top = 115.dp, end = 44.dp)
        .padding(bottom = 36.dp)
    LazyColumn(modifier) {
        item {
            JieContentItem(maxPopH, tabH, expandPopH, cx, r, aiJudge, quickJudge, bottomBarH, persist, scroll,
                scale, xjieIdx, onError, scope, blocks)(this)
        }
        // Shown once the follow-up is ready.
        if (Session.followReady) { item { JieFollowItem(cx, blocks, persist)(this) } }

        // Info box, left out of the lite build.
        if (!Platform.lite) { item { JieEvidenceItem(blocks, infoBoxH)(this) } }
    }
}
