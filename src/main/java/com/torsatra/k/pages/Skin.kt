package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Skin {
    private var curS by mutableStateOf("bw")
    val cur: String get() = curS
    /** K_FOG_LEVEL：0~2，1=PNG 雾层，2=实时雾 */
    private var fogLevelS by mutableStateOf(0)
    /**
     * The level is clamped before it is stored and saved, so 5 is persisted as "2" and -1 as "0".
     */
    fun updateFogLevel(level: Int) { fogLevelS = level.coerceIn(0, 2); Platform.put?.invoke("K_FOG_LEVEL", fogLevel.toString()) }
    val fogLevel: Int
        get() = fogLevelS

    // 1=PNG 雾冻结, 2=实时雾冻结
    private var pngFrozenS by mutableStateOf(false)
    private var pngFrozen: Boolean get() = pngFrozenS; set(v) { pngFrozenS = v }
    private var realtimeFrozenS by mutableStateOf(false)
    private var realtimeFrozen: Boolean get() = realtimeFrozenS; set(v) { realtimeFrozenS = v }
    fun isFogFrozen(level: Int): Boolean = when (level) { 1 -> pngFrozen; 2 -> realtimeFrozen; else -> false }
    fun toggleFogFrozen(level: Int) {
        // Only levels 1 and 2 have a frozen flag; anything else is a no-op and writes nothing.
        if (level !in 1..2) return
        val next = !isFogFrozen(level)
        if (level == 1) pngFrozen = next else realtimeFrozen = next
        Platform.put?.invoke("K_FOG_FROZEN_$level", next.toString())
    }
    /** 当前雾层是否冻结 */
    val fogFrozen: Boolean get() = isFogFrozen(fogLevel)

    /** PNG 雾播放进度 0~1，按皮肤持久化 */
    fun fogPngPhase(skin: String): Float =
        Platform.get?.invoke("K_FOG_PHASE_$skin")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
    fun saveFogPngPhase(skin: String, phase: Float) {
        Platform.put?.invoke("K_FOG_PHASE_$skin", phase.toString())
    }
    /** 当前皮肤定义；未找到时取第一个。 */
    val def: SkinDef get() = SKINS.firstOrNull { it.key == curS } ?: SKINS[0]
    val dark: Boolean get() = def.dark

    /**
     * Stored keys not found in SKINS are ignored, so the defaults stay. A saved dark skin never
     * becomes the previous light skin.
     */
    fun load() {
        pngFrozen = Platform.get?.invoke("K_FOG_FROZEN_1") == "true"
        realtimeFrozen = Platform.get?.invoke("K_FOG_FROZEN_2") == "true"
        fogLevelS = Platform.get?.invoke("K_FOG_LEVEL")?.toIntOrNull()?.coerceIn(0, 2) ?: 0
        Platform.get?.invoke("K_SKIN")?.let { if (SKINS.any { s -> s.key == it }) curS = it }
        Platform.get?.invoke("K_SKIN_PREVLIGHT")?.let {
            if (SKINS.any { s -> s.key == it } && it !in DARK_SKINS) prevLightS = it
        }
    }

    private var prevLightS by mutableStateOf("xuan")   // 上次的浅色皮肤（昼）
    private val prevLight: String get() = prevLightS

    /**
     * Unknown keys are ignored. Only light skins update the previous light skin, so toggleDayNight
     * returns to the last light one.
     */
    fun apply(k: String) {
        if (SKINS.none { it.key == k }) return
        curS = k
        if (k !in DARK_SKINS) prevLightS = k
        Platform.put?.invoke("K_SKIN", k)
        if (k !in DARK_SKINS) Platform.put?.invoke("K_SKIN_PREVLIGHT", k)
    }

    fun toggleDayNight() {
        // "xuan" is the fallback if the previous skin is somehow dark.
        if (curS in DARK_SKINS) apply(prevLight.takeIf { it !in DARK_SKINS } ?: "xuan")
        else apply("hei")
    }
}
