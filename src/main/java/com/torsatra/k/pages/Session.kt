/*
 * Holds one divination session's state as a process-wide singleton of Compose snapshot state, so
 * any composable reading these properties recomposes when they change. The inputs live here
 * (question, background, three numbers, date and branch picks), along with the cast result and its
 * context, the interpretation request status, and the panel and gesture flags. clear() wipes the
 * question, results and answer fields and bumps castSeq, but leaves the input mode, numbers, date
 * and panel flags as they are. baguaGrp and numsStash are plain fields rather than state, so
 * writing them triggers no recomposition.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context

/** 占事会话 · composable 间共享状态 */
object Session {
    var q by mutableStateOf("")
    var bg by mutableStateOf("")
    var bgOpen by mutableStateOf(false)         // 背景展开
    var mode by mutableStateOf("clock")         // 时刻速占 / 公元
    var detailOpen by mutableStateOf(false)
    /** 更多选项面板开起 */
    var moreOpen by mutableStateOf(false)
    var detailManual by mutableStateOf(false)   // 手动时用三层 map,否则取现在
    var n1 by mutableStateOf("")
    var n2 by mutableStateOf("")
    var n3 by mutableStateOf("")
    var numManual by mutableStateOf(false)      // false → 空数字盲占(数与时分秒)
    var dtYear by mutableStateOf(2026)
    var dtMonth by mutableStateOf(10)
    var dtDay by mutableStateOf(28)
    /**
     * Starts at 0, which lies outside the 1..12 range given beside it.
     */
    var ziH2 by mutableStateOf(0)            // 时分(h2) · 1..12 = 子..亥
    var ziTouchH2 by mutableStateOf(false)
    var ziH1 by mutableStateOf(0)            // 时辰(h1) · 1..12 = 子..亥
    var ziTouchH1 by mutableStateOf(false)
    var catSel by mutableStateOf("auto")
    /** 类 / 事来源标记 · null = 未标记 */
    var picker by mutableStateOf<String?>(null)
    var err by mutableStateOf("")
    var errOn by mutableStateOf(false)

    // 卦格结果 · null = 凝神静思
    var cast by mutableStateOf<Cast?>(null)
    var ctx by mutableStateOf<Context?>(null)
    /** 起卦代次 · 开新问时 +1 */
    var castSeq by mutableStateOf(0)
    var evidenceOpen by mutableStateOf(false)
    var stepGlyphOverride by mutableStateOf<String?>(null)  // 卦格播放步进:null = 全显
    var stepLabelClosed by mutableStateOf(false)            // 关掉卦格上浮的播放标签
    /**
     * A plain var, not mutableStateOf, so replacing the list does not recompose readers.
     */
    var baguaGrp: List<String> = emptyList()
    var evBarY by mutableStateOf(0f)            // 解读 tab bar 的 y 坐标

    // 设置二级菜单(空串 = 设置主菜单)
    var settingsOpen by mutableStateOf(false)
    /** 设置页「套肤」二级子面板开着 */
    var skinMenuOpen by mutableStateOf(false)
    /** 首次引导浮层(默认关) */
    var guideOn by mutableStateOf(false)
    /** guideOn 时当前步 */
    var guideStep by mutableStateOf(0)
    /** 引导图钉坐标 "x,y";null = 未通告 */
    var guideZoom by mutableStateOf<String?>(null)
    /** 记录面板开关 */
    var recordsOpen by mutableStateOf(false)
    /** 「向上划开设置」进行中 */
    var settingsSwiping by mutableStateOf(false)
    /** 滚条分段 y0 / y1 · -1 未采址 */
    var segY0 by mutableStateOf(-1f)
    var segY1 by mutableStateOf(-1f)
    /** 「向下划开记录」进度 0..1 */
    var recProg by mutableStateOf(0f)
    /** 记录正拖 */
    var recDragging by mutableStateOf(false)
    /** 当前拉开的记录 id */
    var recId by mutableStateOf("")
    /** 当前二级菜单页 · "" = 主菜单 */
    var settingsPage by mutableStateOf("")
    /** 设置主菜单当前页签 */
    var settingsTab by mutableStateOf("llm")
    /** 请求锁 · 防快速双击 */
    var askBusy by mutableStateOf(false)
    /** 解读页浮层错误 */
    var askErr by mutableStateOf("")
    var askAnswer by mutableStateOf("")
    var askModelLabel by mutableStateOf("")    // 解读页用的模型名
    var askStat by mutableStateOf("")           // tokens 统计牌
    /** 跟问已就绪 */
    var followReady by mutableStateOf(false)
    /** 提示文本 */
    var toast by mutableStateOf("")

    /** 首启开场(true=开场未毕) */
    var splashOn by mutableStateOf(true)
    /** 占问页卡片位置(null=未设) */
    var cardRect by mutableStateOf<FloatArray?>(null)
    var cardReveal by mutableStateOf(false)
    var chromeReveal by mutableStateOf(false)
    var cardShellOn by mutableStateOf(false)
    /** 发送键位置(null=未采) */
    var sendRect by mutableStateOf<FloatArray?>(null)
    var swipeUnlocked by mutableStateOf(false)

    /**
     * Checks only cast, so a non-null cast with a null ctx still counts as having a result.
     */
    val hasGua get() = cast != null

    /**
     * Like baguaGrp, this is not snapshot state; it is nullable, unlike the three number fields.
     */
    var numsStash: List<String>? = null

    /**
     * Builds a new list from the three current fields in the order n1, n2, n3.
     */
    fun nums() = listOf(n1, n2, n3)
    /**
     * Missing positions become empty strings and entries past index 2 are ignored; for example,
     * listOf("3") gives n1 = "3", n2 = "", n3 = "".
     */
    fun setNums(v: List<String>) { n1 = v.getOrElse(0) { "" }; n2 = v.getOrElse(1) { "" }; n3 = v.getOrElse(2) { "" } }

    /**
     * Because the default state policy compares by equality, setting the same message again does
     * not notify readers.
     */
    fun say(msg: String) { toast = msg }

    /** 开新问 · 归零 */
    fun clear() {
        // castSeq rises on every call, even when no cast existed, so each new question gets a
        // distinct generation number.
        castSeq++; recId = ""
        cast = null; ctx = null; q = ""; bg = ""; errOn = false; err = ""
        askAnswer = ""; askErr = ""; askStat = ""
        askModelLabel = ""
        followReady = false
        // Releasing the request lock here lets the next question send at once, even if a previous
        // request was still marked busy.
        askBusy = false
    }
}
