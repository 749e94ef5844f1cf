/*
 * Keeps the skin choice and fog settings as Compose state and persists them through Platform's
 * optional get/put string store. It also turns the chosen SkinDef into colors, modifiers and
 * drawings. load() reads saved values back, checking skin keys against SKINS and clamping numbers.
 * apply, updateFogLevel and toggleFogFrozen change state and write it back; when Platform.put is
 * null, changes stay in memory only. The color helpers and glassMaterial read Skin.cur or Skin.def
 * at call time, so composables that use them recompose on a skin change. Day/night switching
 * checks DARK_SKINS, not SkinDef.dark.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.Shape
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.ui.unit.Dp
import com.tencent.kuikly.compose.ui.unit.dp

object Skin {
    /**
     * Starts as the key of the first skin. Only load() and apply() change it, and both accept only
     * keys present in SKINS.
     */
    private var curS by mutableStateOf("bw")
    val cur: String get() = curS
    /** K_FOG_LEVEL：0~2，1=PNG 雾层，2=实时雾 */
    private var fogLevelS by mutableStateOf(0)
    /**
     * Clamps before storing and saves the clamped value, so updateFogLevel(5) keeps 2 and saves
     * "2", and negative levels become 0.
     */
    fun updateFogLevel(level: Int) { fogLevelS = level.coerceIn(0, 2); Platform.put?.invoke(KEY_FOG_LEVEL, fogLevel.toString()) }
    val fogLevel: Int
        get() = fogLevelS

    // 1=PNG 雾冻结, 2=实时雾冻结
    private var pngFrozenS by mutableStateOf(false)
    private var pngFrozen: Boolean get() = pngFrozenS; set(v) { pngFrozenS = v }
    private var realtimeFrozenS by mutableStateOf(false)
    private var realtimeFrozen: Boolean get() = realtimeFrozenS; set(v) { realtimeFrozenS = v }
    /**
     * Level 0, or any value outside 1..2, reports not frozen; levels 1 and 2 each keep their own
     * flag.
     */
    fun isFogFrozen(level: Int): Boolean = when (level) { 1 -> pngFrozen; 2 -> realtimeFrozen; else -> false }
    /**
     * Flips only the flag for the given level and saves it as K_FOG_FROZEN_1 or K_FOG_FROZEN_2,
     * the same keys load() reads. Other levels return early and save nothing.
     */
    fun toggleFogFrozen(level: Int) {
        if (level !in 1..2) return
        val next = !isFogFrozen(level)
        if (level == 1) pngFrozen = next else realtimeFrozen = next
        Platform.put?.invoke("${KEY_FOG_FROZEN}_$level", next.toString())
    }
    /** 当前雾层是否冻结 */
    val fogFrozen: Boolean get() = isFogFrozen(fogLevel)

    /** PNG 雾播放进度 0~1，按皮肤持久化 */
    fun fogPngPhase(skin: String): Float =
        Platform.get?.invoke("K_FOG_PHASE_$skin")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
    /**
     * Writes phase without clamping; fogPngPhase clamps to 0..1 on read and falls back to 0 when
     * the value is missing or unparsable, so a saved 1.4 reads back as 1.
     */
    fun saveFogPngPhase(skin: String, phase: Float) {
        Platform.put?.invoke("K_FOG_PHASE_$skin", phase.toString())
    }
    /** 当前皮肤定义；未找到时取第一个。 */
    val def: SkinDef get() = SKINS.firstOrNull { it.key == curS } ?: SKINS[0]
    /**
     * Derived from def on every read, so it follows the current skin.
     */
    val dark: Boolean get() = def.dark

    /**
     * A frozen flag turns on only when its stored text is exactly "true". The fog level is clamped
     * to 0..2, with 0 as the default. A saved skin key not found in SKINS leaves the current value
     * untouched. Nothing is written back here.
     */
    fun load() {
        pngFrozen = Platform.get?.invoke("${KEY_FOG_FROZEN}_1") == "true"
        realtimeFrozen = Platform.get?.invoke("${KEY_FOG_FROZEN}_2") == "true"
        fogLevelS = Platform.get?.invoke(KEY_FOG_LEVEL)?.toIntOrNull()?.coerceIn(0, 2) ?: 0
        Platform.get?.invoke(KEY_SKIN)?.let { if (SKINS.any { s -> s.key == it }) curS = it }
        Platform.get?.invoke(KEY_PREV_LIGHT)?.let {
            // A saved previous-light key that names a dark skin is rejected, so the day/night
            // toggle cannot be sent back to a dark skin from storage.
            if (SKINS.any { s -> s.key == it } && it !in DARK_SKINS) prevLightS = it
        }
    }

    /**
     * Remembers the last light skin so toggleDayNight can return to it; it is "xuan" until load()
     * or apply() replaces it.
     */
    private var prevLightS by mutableStateOf("xuan")   // 上次的浅色皮肤（昼）
    private val prevLight: String get() = prevLightS

    /**
     * Unknown keys change nothing. A light skin also becomes the remembered previous light skin,
     * both in memory and in storage. Applying a dark skin such as "mg" saves K_SKIN but leaves the
     * previous light skin as it was.
     */
    fun apply(k: String) {
        if (SKINS.none { it.key == k }) return
        curS = k
        if (k !in DARK_SKINS) prevLightS = k
        Platform.put?.invoke(KEY_SKIN, k)
        if (k !in DARK_SKINS) Platform.put?.invoke(KEY_PREV_LIGHT, k)
    }

    /**
     * From any dark skin, "mg" included, this returns to the remembered light skin, with "xuan" as
     * the fallback; from any light skin it goes to "hei". Example: on "qing", one toggle gives
     * "hei" and a second gives "qing" again.
     */
    fun toggleDayNight() {
        if (curS in DARK_SKINS) apply(prevLight.takeIf { it !in DARK_SKINS } ?: "xuan")
        else apply("hei")
    }
}

private const val KEY_SKIN = "K_SKIN"
private const val KEY_PREV_LIGHT = "K_SKIN_PREVLIGHT"
private const val KEY_FOG_LEVEL = "K_FOG_LEVEL"
/**
 * Used as a prefix: the frozen flags are stored under this key plus "_1" or "_2".
 */
private const val KEY_FOG_FROZEN = "K_FOG_FROZEN"

/**
 * Forces full opacity by OR-ing an 0xFF alpha byte above the 24-bit RGB value, so 0xEFEFEF becomes
 * 0xFFEFEFEF.
 */
private fun solidColor(hex: Long): Color = Color((0xFF000000uL or hex.toULong()).toLong())

/**
 * Takes channels in 0..255 and alpha in 0..1; rgba(11, 11, 12, 0.13f) is a near-black at 13%
 * opacity.
 */
private fun rgba(r: Int, g: Int, b: Int, a: Float): Color = Color(r / 255f, g / 255f, b / 255f, a)

/**
 * Each key here must also match the literal keys in glassFill, glassEdge and glassMaterial. A new
 * dark skin must be added to DARK_SKINS as well as flagged dark, because apply, load and
 * toggleDayNight check only the set.
 */
val SKINS = listOf(
    SkinDef("bw", "黑白", "浅 · 无色相",
        dark = false,
        bg = solidColor(0xEFEFEF), surface = solidColor(0xFFFFFF), surface2 = solidColor(0xECECEE),
        ink = solidColor(0x0B0B0C), dim = solidColor(0x3F3F46), dim2 = solidColor(0x6A6A72),
        line = rgba(11, 11, 12, 0.13f), line2 = rgba(11, 11, 12, 0.3f),
        accent = solidColor(0x0F1013), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(15, 16, 19, 0.06f), accentBg2 = rgba(15, 16, 19, 0.12f), accentLine = rgba(15, 16, 19, 0.26f),
        jyc = solidColor(0x0B0B0C), ok = solidColor(0x0B0B0C),
        warn = solidColor(0x5F5F66), bad = solidColor(0x7A7A82),
    ),
    SkinDef("hei", "黑夜", "深 · 无色相",
        dark = true,
        bg = solidColor(0x131316), surface = solidColor(0x1C1C21), surface2 = solidColor(0x26262C),
        ink = solidColor(0xEDEDF1), dim = solidColor(0xC2C2CB), dim2 = solidColor(0x9D9DA8),
        line = rgba(237, 237, 241, 0.14f), line2 = rgba(237, 237, 241, 0.28f),
        accent = solidColor(0xE8E8EC), onAccent = solidColor(0x131316),
        accentBg = rgba(232, 232, 236, 0.1f), accentBg2 = rgba(232, 232, 236, 0.2f), accentLine = rgba(232, 232, 236, 0.32f),
        jyc = solidColor(0xEDEDF1), ok = solidColor(0xF2F2F5),
        warn = solidColor(0xA9A9B3), bad = solidColor(0x8B8B95),
    ),
    SkinDef("glass", "梦幻", "浅 · 流光",
        dark = false,
        bg = solidColor(0xF7F5FB), surface = rgba(255, 255, 255, 0.6f), surface2 = rgba(255, 255, 255, 0.36f),
        ink = solidColor(0x151A24), dim = solidColor(0x454C5E), dim2 = solidColor(0x6B7385),
        line = rgba(255, 255, 255, 0.66f), line2 = rgba(21, 26, 36, 0.16f),
        accent = solidColor(0x7766AE), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(119, 102, 174, 0.08f), accentBg2 = rgba(119, 102, 174, 0.14f), accentLine = rgba(119, 102, 174, 0.28f),
        jyc = solidColor(0x8B6B0B), ok = solidColor(0x10735A),
        warn = solidColor(0x8A6A12), bad = solidColor(0xB03A34),
    ),
    SkinDef("xuan", "宣纸", "浅 · 朱砂",
        dark = false,
        bg = solidColor(0xF5F3EE), surface = solidColor(0xFDFBF7), surface2 = solidColor(0xEFECE5),
        ink = solidColor(0x1B1A17), dim = solidColor(0x615D55), dim2 = solidColor(0x74706B),
        line = rgba(27, 26, 23, 0.13f), line2 = rgba(27, 26, 23, 0.26f),
        accent = solidColor(0x9C3B28), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(156, 59, 40, 0.07f), accentBg2 = rgba(156, 59, 40, 0.14f), accentLine = rgba(156, 59, 40, 0.3f),
        jyc = solidColor(0x1A778A), ok = solidColor(0x3D6748),
        warn = solidColor(0x7D6120), bad = solidColor(0x8F3325),
    ),
    SkinDef("qing", "青瓷", "浅 · 靛青",
        dark = false,
        bg = solidColor(0xEEF2F1), surface = solidColor(0xF8FBFA), surface2 = solidColor(0xE3EAE8),
        ink = solidColor(0x15201E), dim = solidColor(0x4D615E), dim2 = solidColor(0x6B7C79),
        line = rgba(21, 32, 30, 0.13f), line2 = rgba(21, 32, 30, 0.26f),
        accent = solidColor(0x2F6F6B), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(47, 111, 107, 0.08f), accentBg2 = rgba(47, 111, 107, 0.16f), accentLine = rgba(47, 111, 107, 0.32f),
        jyc = solidColor(0xB24B52), ok = solidColor(0x2F6F6B),
        warn = solidColor(0x8A6D1F), bad = solidColor(0xA8433A),
    ),
    SkinDef("dou", "豆沙", "浅 · 陶土",
        dark = false,
        bg = solidColor(0xF6F1EA), surface = solidColor(0xFFFCF8), surface2 = solidColor(0xECE4D9),
        ink = solidColor(0x2A2320), dim = solidColor(0x6B5C53), dim2 = solidColor(0x84766C),
        line = rgba(42, 35, 32, 0.13f), line2 = rgba(42, 35, 32, 0.26f),
        accent = solidColor(0xA8543C), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(168, 84, 60, 0.08f), accentBg2 = rgba(168, 84, 60, 0.16f), accentLine = rgba(168, 84, 60, 0.32f),
        jyc = solidColor(0x2E778B), ok = solidColor(0x5D6B47),
        warn = solidColor(0x8A6A24), bad = solidColor(0xA8433A),
    ),
    SkinDef("dh", "敦煌", "浅 · 壁上丹青",
        dark = false,
        bg = solidColor(0xF5EEE8), surface = solidColor(0xFCF7F2), surface2 = solidColor(0xEADDD3),
        ink = solidColor(0x342922), dim = solidColor(0x6E5B50), dim2 = solidColor(0x817064),
        line = rgba(58, 42, 28, 0.15f), line2 = rgba(58, 42, 28, 0.3f),
        accent = solidColor(0x914F40), onAccent = solidColor(0xFFFEFA),
        accentBg = rgba(145, 79, 64, 0.07f), accentBg2 = rgba(145, 79, 64, 0.15f), accentLine = rgba(145, 79, 64, 0.34f),
        jyc = solidColor(0x3C647B), ok = solidColor(0x467568),
        warn = solidColor(0x86672E), bad = solidColor(0xA8322B),
    ),
    // ── 深色 ──
    SkinDef("mg", "莫高窟", "深 · 提灯入窟",
        dark = true,
        bg = solidColor(0x2A1A12), surface = solidColor(0x3A2A1E), surface2 = solidColor(0x4A3422),
        ink = solidColor(0xF2E6D0), dim = solidColor(0xC8B496), dim2 = solidColor(0xAF997A),
        line = rgba(242, 230, 208, 0.14f), line2 = rgba(242, 230, 208, 0.28f),
        accent = solidColor(0xE5B751), onAccent = solidColor(0x131316),
        accentBg = rgba(229, 183, 81, 0.1f), accentBg2 = rgba(229, 183, 81, 0.2f), accentLine = rgba(229, 183, 81, 0.38f),
        jyc = solidColor(0x87A3E4), ok = solidColor(0x57C3C2),
        warn = solidColor(0xE5B751), bad = solidColor(0xC0554A),
    ),
)

/** 哪些皮肤是深色（视觉涂层反色） */
val DARK_SKINS = setOf("hei", "mg")

/** 宿主预热皮肤 */
fun preloadSkinForHost() = Skin.load()

/** 半透明浮层（深皮肤用白色且 alpha 收敛到 0.24 以内，否则用该皮肤的 surface 色） */
fun veil(a: Float): Color =
    if (Skin.dark) Color(1f, 1f, 1f, (a * 0.3f).coerceAtMost(0.24f))
    else Color(Skin.def.surface.red, Skin.def.surface.green, Skin.def.surface.blue, a.coerceAtMost(1f))

/** 卡片描边（= line2） */
val KY_CARD_LINE: Color get() = Skin.def.line2
/** 卡片受光边 */
val KY_GLOW: Color get() = if (Skin.dark) Color(1f, 1f, 1f, 0.1f) else Color.White

/** 皮肤材质背景层，随当前皮肤重建 */
@Composable
fun SkinBackdropLayer() {
    val cur = Skin.cur
    // Keying on the skin key discards the backdrop and everything it remembers whenever the skin
    // changes, so the fog backdrop starts fresh for each skin.
    key(cur) {
        SkinFogBackdrop(cur)
    }
}

/** 纸纹（横向短纤维 + 纤维签丝 + 斑点，确定性 seed） */
fun DrawScope.paperGrain(ink: Color, white: Color, w: Float, h: Float) {
    // The fixed seed restarts on every call, so the same size and density always draw the same
    // grain. Each rnd() call advances one shared sequence, so adding or reordering a call anywhere
    // below shifts every later mark.
    var rs = 25214903917L
    fun rnd(): Float {
        // Advances a 64-bit linear congruential state; the product wraps on overflow, and the mask
        // keeps the state non-negative.
        rs = (rs * 6364136223846793005L + 1442695040888963407L) and 0x7fffffffffffffffL
        // Takes 31 high bits and divides by 2^31, giving a value from 0 up to about 1.
        return ((rs ushr 32) and 0x7fffffffL).toFloat() / 2147483648f
    }
    // w and h are pixels. Dividing by density gives dp, so the mark counts below depend on the
    // area in dp², not on density. Example: 360 × 800 dp gives an area of 288000.
    val d = density; val wPx = w; val hPx = h
    val wp = wPx / d; val hp = hPx / d
    val area = wp * hp
    // A 横向短纤维线，逐行排布
    run {
        // Rows start 0 to 10 dp down and step 9 to 12 dp. Each row starts up to 45 dp left of the
        // edge, so its first fiber can begin off-screen.
        var y = rnd() * 10f * d
        while (y < hPx) {
            var x = -rnd() * 45f * d
            while (x < wPx) {
                // Fibers are 14 to 54 dp long, shifted up to 0.6 dp vertically, separated by gaps
                // of 5 to 24 dp, and drawn at alpha 0.007 to 0.013.
                val len = (14f + rnd() * 40f) * d
                val ly = y + (rnd() - 0.5f) * 1.2f * d
                drawLine(ink.copy(alpha = rnd() * 0.006f + 0.007f), Offset(x, ly), Offset(x + len, ly + (rnd() - 0.5f) * 0.3f * d), d * 0.24f)
                x += len + (5f + rnd() * 19f) * d
            }
            y += (9f + rnd() * 3f) * d
        }
    }
    // B 纤维签丝
    run {
        // For the 288000 dp² example this gives 288000 / 640 = 450 fibrils, inside the 150..850
        // clamp.
        val count = (area / 640f).toInt().coerceIn(150, 850)
        for (i in 0 until count) {
            val x = rnd() * wPx; val y = rnd() * hPx
            val ln = (2f + rnd() * 11f) * d
            // ang is a vertical end offset of up to ±2.5 dp, in pixels.
            val ang = (rnd() - 0.5f) * 5f * d
            // Each fibril bends at 48% of its length. The second half is drawn at 65% of the alpha
            // and 75% of the width, so the fibril tapers.
            val mid = Offset(x + ln * 0.48f, y + ang * 0.35f + (rnd() - 0.5f) * d)
            val fa = ink.copy(alpha = rnd() * 0.024f + 0.022f); val fw = (rnd() * 0.16f + 0.2f) * d
            drawLine(fa, Offset(x, y), mid, fw)
            drawLine(fa.copy(alpha = fa.alpha * 0.65f), mid, Offset(x + ln, y + ang), fw * 0.75f)
        }
    }
    // C 多尺度斑块
    run {
        // Dark specks: 288000 / 185 gives 1556 for the example, clamped to 500..2600.
        val dust = (area / 185f).toInt().coerceIn(500, 2600)
        for (i in 0 until dust) drawCircle(ink.copy(alpha = rnd() * 0.03f + 0.024f), (rnd() * 0.25f + 0.16f) * d, Offset(rnd() * wPx, rnd() * hPx))
        // 白色亮斑
        val glare = (area / 320f).toInt().coerceIn(300, 1800)
        // White glints: 900 for the example, clamped to 300..1800.
        for (i in 0 until glare) drawCircle(white.copy(alpha = 0.16f + rnd() * 0.18f), (rnd() * 0.28f + 0.2f) * d, Offset(rnd() * wPx, rnd() * hPx))
        // 白色细短线
        val dust2 = (area / 1600f).toInt().coerceIn(80, 350)
        // Short white streaks: 180 for the example, clamped to 80..350, each 2 to 9 dp long.
        for (i in 0 until dust2) {
            val x = rnd() * wPx; val y = rnd() * hPx
            drawLine(white.copy(alpha = 0.06f + rnd() * 0.04f), Offset(x, y), Offset(x + (2f + rnd() * 7f) * d, y + (rnd() - 0.5f) * 2f * d), (0.2f + rnd() * 0.16f) * d)
        }
    }

}

/** 背景光晕（fx / fy 为相对尺寸的中心位置；invert 时改为上下两端的纵向渐变） */
private fun DrawScope.backdropGlow(fx: Float, fy: Float, r: Float, c: Color, a: Float, invert: Boolean = false) {
    // fx and fy are fractions of the canvas size, so 0.5, 0.5 is the center.
    val cx = size.width * fx; val cy = size.height * fy
    if (!invert) {
        softGlow(cx, cy, r, c, a, 40)
    } else {
        // The inverted form ignores fx, fy and r. It fills the whole area with alpha a at the top
        // and bottom edges, fading to clear between 38% and 62% of the height.
        drawRect(Brush.verticalGradient(
            0f to c.copy(alpha = a), 0.38f to c.copy(alpha = 0f),
            0.62f to c.copy(alpha = 0f), 1f to c.copy(alpha = a)))
    }
}

/**
 * Blends every channel, alpha included, linearly, and t is not clamped. At t = 0 the result is a,
 * at t = 1 it is b, and black mixed with white at 0.5 is mid grey.
 */
private fun mix(a: Color, b: Color, t: Float): Color =
    Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t,
        a.blue + (b.blue - a.blue) * t, a.alpha + (b.alpha - a.alpha) * t)

/** 皮肤预览色块 */
@Composable
fun SkinSwatch(d: SkinDef, w: Dp = 18.dp, h: Dp = 22.dp) {
    // Draws from the given def, not the current skin, except for the border width. With the
    // default 22 dp height, 2.5 dp of padding leaves 17 dp. After the 2 dp gap and the 3 dp accent
    // bar, the surface panel gets 12 dp.
    Box(modifier = Modifier.size(w, h).clip(RoundedCornerShape(5.dp))
        .background(d.bg).border(Skin.borderW, d.line2, RoundedCornerShape(5.dp))
        .padding(2.5f.dp), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f)
                .clip(RoundedCornerShape(2.dp)).background(d.surface)
                .border(0.5f.dp, d.line, RoundedCornerShape(2.dp)))
            Spacer(Modifier.height(2.dp))
            Box(modifier = Modifier.fillMaxWidth().height(3.dp)
                .clip(RoundedCornerShape(1.5f.dp)).background(d.accent))
        }
    }
}

val glassFill: Color get() {
    // copy replaces the surface alpha rather than scaling it, so the glass skin's 0.6 surface
    // becomes 0.27. A key not listed here gets 1, an opaque plate.
    val plateAlpha = when (Skin.cur) {
        "glass" -> 0.27f
        "xuan" -> 0.66f
        "qing" -> 0.52f
        "dou" -> 0.6f
        "dh" -> 0.64f
        "hei" -> 0.58f
        "mg" -> 0.7f
        "bw" -> 0.38f
        else -> 1f
    }
    return Skin.def.surface.copy(alpha = plateAlpha)
}

/** 玻璃受光边 */
val glassEdge: Color get() = when {
    // hei is tested before the general dark case, so hei gets 0.16 while mg falls through to 0.2.
    Skin.cur == "hei" -> Skin.def.ink.copy(alpha = 0.16f)
    Skin.cur == "glass" -> Color.White.copy(alpha = 0.82f)
    Skin.cur == "bw" -> Color.White.copy(alpha = 0.62f)
    Skin.dark -> Skin.def.ink.copy(alpha = 0.2f)
    else -> Color.White.copy(alpha = 0.72f)
}

/** 玻璃材质面板：半透明基底 + 顶→底高光、侧向辉光与强调色渐变。
 *  [control] 底色略实；[primary] 用强调色底；[drawer] 与 [popup] 用不透明底。 */
fun Modifier.glassMaterial(
    shape: Shape,
    drawer: Boolean = false,
    pressed: Float = 0f,
    control: Boolean = false,
    primary: Boolean = false,
    popup: Boolean = false,
): Modifier {
    // drawer takes priority over popup, and both ignore pressed, control and primary. All fills
    // here are plain rectangles, and only the border follows shape, so the corners stay square
    // unless the content is clipped elsewhere.
    val d = Skin.def
    // Used only as the border alpha of a drawer on dark skins.
    val edge = 0.18f
    // The drawer shades with ink at 2.5% on the left, clear by 80%, and 5.5% at the right edge.
    // Its border replaces glassEdge's own alpha with 0.5 on light skins.
    if (drawer) {
        // 抽屉：不透明底 + 两端轻微墨色渐变
        return background(d.surface.copy(alpha = 1f))
            .background(Brush.horizontalGradient(0f to d.ink.copy(alpha = 0.025f), 0.8f to Color.Transparent, 1f to d.ink.copy(alpha = 0.055f)))
            .border(Skin.borderW, glassEdge.copy(alpha = if (!Skin.dark) 0.5f else edge), shape)
    }
    if (popup) {
        // 弹出菜单：实底 + 顶部高光、底部细密度
        val liquid = if (Skin.dark) d.ink else Color.White
        // Uses the surface color as defined, so a skin with a translucent surface stays
        // translucent here. A highlight falls from 62% to 8% alpha within the top 1.2% and is
        // clear by 4.5%; ink darkens the last 6%.
        return background(d.surface)
            .background(Brush.verticalGradient(0f to liquid.copy(alpha = 0.62f), 0.012f to liquid.copy(alpha = 0.08f), 0.045f to Color.Transparent, 0.94f to Color.Transparent, 0.99f to d.ink.copy(alpha = 0.04f), 1f to d.ink.copy(alpha = 0.13f)))
            .border(Skin.borderW, glassEdge, shape)
    }
    val base = glassFill
    val accent = d.accent
    val l: GlassLight
    val l0: Color
    // 各皮肤的受光强度（顶部高光 / 底部密度 / 侧光 / 强调色）
    when (Skin.cur) {
        "glass" -> {
            // primary takes precedence over control. control raises the plate alpha by 0.12,
            // capped at 1, so glass goes from 0.27 to 0.39 and xuan from 0.66 to 0.78.
            l0 = if (primary) accent.copy(alpha = 0.92f)
                else if (control) base.copy(alpha = (base.alpha + 0.12f).coerceAtMost(1f))
                else base
            l = GlassLight(0.68f, 0.24f, 0.055f, 0.07f)
        }
        "hei" -> {
            l0 = if (primary) accent.copy(alpha = 0.92f)
                else if (control) base.copy(alpha = (base.alpha + 0.12f).coerceAtMost(1f))
                else base
            l = GlassLight(0.30f, 0.12f, 0.035f, 0.035f)
        }
        "bw" -> {
            l0 = if (primary) accent.copy(alpha = 0.92f)
                else if (control) base.copy(alpha = (base.alpha + 0.12f).coerceAtMost(1f))
                else base
            l = GlassLight(0.48f, 0.15f, 0.055f, 0.045f)
        }
        else -> {
            l0 = if (primary) accent.copy(alpha = 0.92f)
                else if (control) base.copy(alpha = (base.alpha + 0.12f).coerceAtMost(1f))
                else base
            // Every skin other than glass, hei and bw, mg included, shares these values.
            l = GlassLight(0.64f, 0.26f, 0.12f, 0.12f)
        }
    }
    // The highlight color is the skin's ink on dark skins and white on light ones.
    val l1 = if (Skin.dark) d.ink else Color.White
    // Layers are drawn in order, each over the last: plate, accent wash, top highlight with bottom
    // shade, left side light with right accent tint, then the border. pressed adds 0.085 × pressed
    // of accent and lifts the top highlight by 0.18 × pressed, capped at 1; for example, a top of
    // 0.5 at pressed 1 becomes 0.68.
    return background(l0)
        .background(d.accent.copy(alpha = pressed * 0.085f))
        .background(Brush.verticalGradient(
            0f to l1.copy(alpha = (l.top + pressed * 0.18f).coerceAtMost(1f)),
            0.012f to l1.copy(alpha = l.top * 0.12f),
            0.045f to Color.Transparent,
            0.94f to Color.Transparent,
            0.99f to d.ink.copy(alpha = l.bottom * 0.35f),
            1f to d.ink.copy(alpha = l.bottom)))
        .background(Brush.horizontalGradient(
            0f to l1.copy(alpha = l.side),
            0.025f to Color.Transparent,
            0.975f to Color.Transparent,
            1f to d.accent.copy(alpha = l.tint)))
        .border(Skin.borderW, glassEdge, shape)
}

/** 皮肤通用尺寸：边线、圆角与字重增量 */
val Skin.borderW: Dp get() = 1.dp
val Skin.rCard: Dp get() = 24.dp
val Skin.rPill: Dp get() = 999.dp
val Skin.weightBoost: Int get() = 500
