/*
 * Builds the main ask screen: YiPage mounts RootScreen on a black full-size Box, and YiContent
 * stacks a time-based greeting above AskCard, shrinking the bottom padding as the anchor panel or
 * the soft keyboard opens. The greeting is computed once and reused through GREET_ONCE. greet
 * reads the local hour, greetLine maps it to one of the twelve SHICHEN periods, picks a random
 * name or alias and drops it into a random template, and the second line comes from GREET_Z2. The
 * colour getters read Skin.def on every access, so they follow whichever skin is current.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import com.tencent.kuikly.compose.animation.core.CubicBezierEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.random.Random

/**
 * Kuikly Compose 页面，初始化时挂载应用的根内容。
 */
class YiPage : ComposeContainer() {
    /**
     * The root tree (RootScreen) is mounted once at init, on a full-size Box painted black.
     */
    override fun willInit() {
        super.willInit()
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RootScreen()
            }
        }
    }
}

// 十二時辰及其別名
private val SHICHEN: List<Zc> = listOf(
    Zc("夜半", listOf("子夜", "夜分", "中夜", "未旦", "宵分")),
    Zc("鸡鸣", listOf("荒鸡")),
    Zc("平旦", listOf("平明", "旦明", "黎明", "早旦", "日旦", "昧旦", "早晨", "早朝", "昧爽", "旦日", "旦时")),
    Zc("日出", listOf("日上", "日生", "日始", "日晞", "旭日", "破晓")),
    Zc("食时", listOf("早食", "宴食", "蚤食")),
    Zc("隅中", listOf("日禺", "禺中")),
    Zc("日中", listOf("日正", "日午", "日高", "正午", "亭午", "日当午")),
    Zc("日昳", listOf("日昃", "日仄", "日侧", "日跌", "日斜")),
    Zc("晡时", listOf("餔时", "日餔", "日稷", "夕食")),
    Zc("日入", listOf("日没", "日沉", "日西", "日落", "日逝", "日晏", "日旰", "日晦", "傍晚")),
    Zc("黄昏", listOf("日夕", "日末", "日暮", "日晚", "日闇", "日堕", "日曛", "曛黄")),
    Zc("人定", listOf("定昏", "夤夜")),
)

private val GREET_Z2: List<String> = listOf(
    "嘘——六宫已列，说吧。", "六宫在侧，静候一问。", "卦可通神，但吐实情。",
    "天地不语，六神指路。", "神明默会，静听起落。", "机发于心，动于毫芒。",
    "疑而不决，卦以决疑。", "当下即是局，信手便成占。", "事有前因，落盘见分晓。",
    "莫道无常，数在指掌间。", "心诚则灵，心静则明。", "起一念，动一机，问便问了。",
    "吉凶悔吝，总有去处。", "凝神定虑，不过求个心安。", "卦不空起，问过便放下。",
    "一动一应，冥冥自有定数。",
)

/**
 * Each period covers two hours starting at an odd hour: hours 23 and 0 both give index 0
 * ((23+1)/2=12, 12%12=0), and hour 12 gives 13/2=6, which is 日中; hour must be 0 to 23.
 */
private fun zcOf(hour: Int) = SHICHEN[((hour + 1) / 2) % 12]

// 按時辰隨機取一個名稱，套入隨機一句問候
private fun greetLine(h: Int): String {
    val zc = zcOf(h)
    val names = listOf(zc.name) + zc.alias
    // The main name and its aliases are weighted equally, so 平旦 with eleven aliases shows its own
    // name only one time in twelve.
    val n = names[Random.nextInt(names.size)]
    val tpls = listOf(
        "坐对${n}，何事悬而未决？",
        "转眼${n}，何必独自悬心。",
        "逢此${n}，且把心事说清楚。",
        "时至${n}，心里动了哪一念？",
        "独坐${n}，所向可有定数？",
        "此刻${n}，你动了哪一桩念头？",
        "恰是${n}，心念一转便成卦。",
        "借这${n}机缘，探一句分明。",
        "正当${n}，求吉凶还是问归期？",
        "因缘逢${n}，信手起一课吧。",
        "${n}已过半，心里的结慢慢解。",
        "且趁${n}，说来与六宫听听。",
        "${n}风息，但问无妨。",
        "莫负${n}，一疑一问见端倪。",
        "天时在${n}，遂问替你掌灯。",
        "${n}时分，想问什么？",
        "此刻正是${n}，问一句吧。",
        "${n}方至，一事一卦方见灵验。",
    )
    return tpls[Random.nextInt(tpls.size)]
}

private fun greet(): Pair<String, String> {
    val hour = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).hour
    val line2 = GREET_Z2[Random.nextInt(GREET_Z2.size)]
    // Each full-width comma becomes comma plus newline; every present template holds exactly one
    // comma and no name contains one, so the first line splits into two rows.
    return greetLine(hour).replace("，", "，\n") to line2
}

/**
 * The lazy value fixes one greeting, so recomposition and returning to the screen never reshuffle
 * the text.
 */
private val GREET_ONCE: Pair<String, String> by lazy { greet() }

// 取自目前外觀的配色
val KY_INK get() = Skin.def.ink
val KY_DIM get() = Skin.def.dim
val KY_DIM2 get() = Skin.def.dim2
val KY_BG get() = Skin.def.bg
val KY_LINE get() = Skin.def.line
val KY_DANGER get() = Skin.def.bad
val KY_ACCENT_BG2 get() = Skin.def.accentBg2
val KY_ACCENT_LINE get() = Skin.def.accentLine
val KY_SURFACE get() = Skin.def.surface
val KY_SURFACE2 get() = Skin.def.surface2
val KY_ON_ACCENT get() = Skin.def.onAccent
/**
 * Only an alias for KY_ON_ACCENT; both always give the same colour.
 */
val KY_PRIMARY_LABEL get() = KY_ON_ACCENT
val KY_ACCENT_BG get() = Skin.def.accentBg
val KY_OK get() = Skin.def.ok
val KY_WARN get() = Skin.def.warn

@Composable
fun AuraLayer() {
    if (Skin.def.key == "dh" || Skin.def.key == "mg") return // 這兩種外觀不畫光暈
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // The first two arguments scale with canvas width and height and the third with width, so
        // the layout holds on any screen; the second centre sits above the top edge at h * -0.05.
        softGlow(w * 0.02f, h * 0.06f,  w * 0.60f, Color(0.788f, 0.824f, 0.871f), 0.34f) // 左上：淡天藍
        softGlow(w * 0.75f,  h * -0.05f, w * 0.62f, Color(0.871f, 0.847f, 0.800f), 0.42f) // 頂部：暖乳
        softGlow(w * 0.98f,  h * 0.72f,  w * 0.60f, Color(0.725f, 0.761f, 0.812f), 0.32f) // 右側：澄藍
        softGlow(w * 0.10f,  h * 0.88f,  w * 0.60f, Color(0.788f, 0.824f, 0.871f), 0.30f) // 左下：淡天藍
    }
}

@Composable
fun YiContent(onCast: () -> Unit) {
    // openP runs from 0 to 1 over 260 ms as the anchor panel opens and back as it closes.
    val openP by animateFloatAsState(
        targetValue = if (Platform.anchorOn) 1f else 0f,
        animationSpec = tween(260, easing = KY_EASE_IO),
    )
    // Multiplying by openP lets the panel's space grow with the animation instead of jumping to
    // anchorPadDp at once.
    val extraPad = Platform.anchorPadDp * openP
    // 錨點面板展開時按進度縮小輸入法讓位；完全展開後不再由進度驅動
    LaunchedEffect(openP) {
        if (Platform.padDriven) {
            val kb = Platform.anchorKbPx
            if (kb > 0) {
                Platform.setImePadPx?.invoke(
                    (kb * (1f - openP)).toInt().coerceAtLeast(0),
                )
            }
            if (openP >= 0.999f) Platform.padDriven = false
        }
    }
    // 軟鍵盤一彈出就自動收起我們這一側的鍵盤，兩邊只留一邊
    LaunchedEffect(Platform.imeVisible) {
        if (Platform.imeVisible) {
            // Zeroing anchorPadDp makes extraPad 0 at once, without waiting for openP to animate
            // down.
            Platform.anchorPadDp = 0f
            Platform.anchorOn = false
        }
    }
    // 鍵盤開著時底部讓位收成一格細縫
    val pad by animateFloatAsState(
        targetValue = if (Platform.imeVisible || Platform.anchorOn) 12f else 71f,
        animationSpec = tween(260, easing = KY_EASE_IO),
    )
    Column(
        Modifier.fillMaxSize()
            .padding(horizontal = 22.dp)
            .padding(bottom = (pad + extraPad).dp),
    ) {
        Spacer(Modifier.weight(1f))

        // 「更多」與輸入法同時開著時，問候區收起
        val moreOpen = Session.moreOpen && Platform.imeVisible
        val moreSlide by animateFloatAsState(
            targetValue = if (moreOpen) 0f else 1f,
            animationSpec = tween(220, easing = KY_EASE_IO),
        )
        // Below 0.01 the greeting leaves composition entirely rather than staying as a zero-height
        // box.
        if (moreSlide > 0.01f) {
            // 按斷行數定外框高度
            val lineBreaks = GREET_ONCE.first.count { it == '\n' }
            // One line break gives (1-1).coerceIn(0,1)=0, so 120; two or more add one 42.6 row,
            // the Text line height, for 162.6.
            val moreRowH = 120f + (lineBreaks - 1).coerceIn(0, 1) * 42.6f
            // The outer height shrinks with moreSlide and clipToBounds hides the overflow, while
            // the inner Box keeps the full height so the greeting's layout never squeezes.
            Box(Modifier.fillMaxWidth().height((moreSlide * moreRowH).dp)
            .clipToBounds(),
            ) {
                Box(Modifier.fillMaxWidth().height(moreRowH.dp)) {
                    Greeting()
                }
            }
        }
        Spacer(Modifier.height(36.dp))
        AskCard(onCast = onCast)
    }
}

@Composable
private fun Greeting() {
    // 兩段式顯現：第一段 reveal 走 0→1 用 alpha 淡入，第二段 slide 走 0→1 用 translationY 上滑（16dp）。
    val reveal by animateFloatAsState(
        targetValue = if (Session.chromeReveal) 1f else 0f,
        animationSpec = tween(350, easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)),
    )
    // Both animations share the chromeReveal target but use different easing curves, so fade and
    // movement finish with different feels.
    val slide by animateFloatAsState(
        targetValue = if (Session.chromeReveal) 1f else 0f,
        animationSpec = tween(350, easing = CubicBezierEasing(0.2f, 0.7f, 0.25f, 1f)),
    )
    Column(Modifier.fillMaxWidth().graphicsLayer {
        alpha = reveal
        // At slide 0 the column sits 16 units above its place ((0-1)*16 = -16) and settles to 0 as
        // slide reaches 1.
        translationY = (slide - 1f) * 16f
    }) {
        Text(
            text = GREET_ONCE.first, fontSize = 30f, fontWeight = 500, serif = true,
            lineHeight = 42.6f, letterSpacing = 2.4f,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = GREET_ONCE.second, fontSize = 13.5f, color = KY_DIM2,
            letterSpacing = 1.89f,
        )
    }
}
