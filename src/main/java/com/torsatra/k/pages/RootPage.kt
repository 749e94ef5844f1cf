/*
 * Runs a three-step page strip (YI, GUA, JIE) and the Android-style back handling for it.
 * RootScreen keeps the committed step, a pixel offset posX and an Animatable, and draws the three
 * pages side by side at cx, cx + wPx and cx + 2·wPx. A horizontal drag moves posX directly, with
 * rubber-band damping at blocked edges. On release the drag picks a step and animates to it. On
 * YI, a rightward drag drives the records drawer instead. Casting runs in two stages: the
 * remembered cast lambda validates input and starts CastFx, and the CastFx effect calls commit
 * partway through the animation. commit stores the cast, context and record in Session and moves
 * to GUA. handleBack uses pageScope, which RootScreen's first effect sets.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.onSizeChanged
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.autoCat
import com.torsatra.k.judge.buildContext
import com.torsatra.k.judge.castByClock
import com.torsatra.k.judge.castByDate
import com.torsatra.k.judge.castByNums
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.math.abs
import kotlin.math.max

// 路由：YI / GUA / JIE 三步横排，横滑切换；第一步向右拖拉出记录抽屉。

private const val SWIPE_MIN = 110f      // 八卦字走完 4 档所需的拖动距离（dp）
private const val FOLLOW = 0.86f
private const val EDGE_MAX = 54f        // 越界橡皮筋上限（dp）

/**
 * Set by RootScreen's first LaunchedEffect. handleBack uses it to animate the records drawer
 * closed, and it is null until that effect has run.
 */
var pageScope: CoroutineScope? = null

// 横滑时随机抽 4 个卦名作步骤字。
private val BAGUA_ALL = listOf("乾", "兑", "离", "震", "巽", "坎", "艮", "坤")

/**
 * p is how close the page already is to its target, computed as 1 − remaining/wPx at the call
 * sites. For example, p = 0 gives 400 ms, p = 0.5 gives 310 ms, and p = 1 gives 220 ms.
 */
private fun backMs(p: Float): Int = (max(0.2f, 0.4f - p * 0.18f) * 1000).toInt() // 回位时长：p 越大越快，下限 0.2s

/** 越界橡皮筋：位移越大阻尼越强，趋近 edgeMaxPx。 */
private fun damp(dx: Float, edgeMaxPx: Float): Float = (if (dx < 0) -1f else 1f) * edgeMaxPx * (1f - 1f / (abs(dx) / (edgeMaxPx * 150f / EDGE_MAX) + 1f))
/**
 * Does nothing unless the platform reports the keyboard as visible, or when no hideIme hook is
 * installed.
 */
fun dismissIme() { if (!Platform.imeVisible) return; Platform.hideIme?.invoke() }

/**
 * Zero means not armed. It is set back to zero once the second press triggers exit.
 */
private var backArmedAt = 0L     // 上次在空处按返回的时间戳；2.2s 内再按即退出

/**
 * Closes one layer per press, in fixed priority from the recall screen down to the records drawer.
 * Only when nothing is open does it fall through to the double-press exit. Every path returns
 * true, so the host never handles back itself.
 */
fun handleBack(): Boolean {
    if (RecallScreen.back()) return true
    if (CardSelection.active) { CardSelection.cancel(); return true }
    if (Session.guideZoom != null) { Session.guideZoom = null; return true }
    if (Session.moreOpen) { Session.moreOpen = false; return true }
    if (Session.picker != null) { Session.picker = null; return true }
    if (Session.skinMenuOpen) { Session.skinMenuOpen = false; return true }
    if (Session.evidenceOpen) { Session.evidenceOpen = false; return true }
    // Settings sits on top of the drawer, so closing it reopens the drawer fully settled (progress
    // 1, not dragging) instead of returning to the page.
    if (Session.settingsOpen) { Session.settingsOpen = false; Session.settingsPage = ""; Session.recDragging = false; Session.recProg = 1f; Session.recordsOpen = true; return true }
    if (Session.recordsOpen) {
        // A trash view inside the drawer consumes the press before the drawer itself closes.
        if (RecDrawer.handleTrashBack()) return true
        val sc0 = pageScope
        // Before RootScreen has published its scope, the drawer is closed instantly with no
        // animation.
        if (sc0 != null) RecDrawer.close(sc0) else { Session.recordsOpen = false; Session.recProg = 0f }
        return true
    }
    // 空处：按两次退出应用。
    val nowMs = Clock.System.now().toEpochMilliseconds()
    // For example, a press 1500 ms after arming exits, while a press 2500 ms after arming only
    // re-arms and shows the toast again.
    if (backArmedAt > 0L && nowMs - backArmedAt < 2200L) { backArmedAt = 0L; Platform.exitApp?.invoke(); return true }
    backArmedAt = nowMs; Session.say("再按一下退出"); Platform.haptic?.invoke(0); return true
}

/**
 * Owns the step strip and gestures. Content, overlays and the top bar are all children of one root
 * Box, and later children draw above earlier ones.
 */
@Composable
fun RootScreen() {
    var step by remember { mutableStateOf(XlrStep.YI) }
    // Translation of the strip in px: 0 shows YI, −wPx shows GUA and −2·wPx shows JIE.
    var posX by remember { mutableStateOf(0f) }
    // Measured page width. It stays 0 until first layout, and most positioning is skipped while it
    // is 0.
    var wPx by remember { mutableStateOf(0f) }
    val anim = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // True while anim drives the position; rendering then reads anim.value instead of posX.
    var settling by remember { mutableStateOf(false) }
    val d = LocalDensity.current
    val swipeMin = d.run { SWIPE_MIN.dp.toPx() }
    // Zero-pads month and day into the yyyy-MM-dd string passed to castByDate.
    fun pad2(i: Int): String = if (i < 10) "0$i" else "$i"
    // 校验输入，返回错误提示；空串表示可以起卦。
    fun validateInput(): String {
        // Checks run in order and the first failure returns its message. The question is judged
        // after trimming, so "  ab  " counts as 2 characters and is rejected.
        val q = Session.q.trim()
        when {
            q.isEmpty() -> return "先写清楚你要问的事。"
            q.length < 4 -> return "问题太短了——「问什么，卦就答什么」，请写具体一点。"
            // In number mode an empty list passes; only a list that contains a blank entry fails.
            Session.mode == "num" -> { val nn = Session.nums()
                if (nn.isNotEmpty() && nn.any { it.trim().isEmpty() }) return "三个数都要报。" }
        }
        if (Session.mode == "time") {
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            // A probe cast with no hour. A null result is treated as the date falling outside the
            // supported range.
            if (castByDate("${Session.dtYear}-${pad2(Session.dtMonth)}-${pad2(Session.dtDay)}", null, now) == null)
                return "超出内置农历表范围（2020–2040）。改用报数，或手工把农历月日填进报数。"
        }
        return ""
    }
    // Builds the cast from the current mode. Number and date modes use a picked hour only if the
    // user touched the matching picker. Any other mode casts from the clock, passing manual
    // numbers only when all are filled. If the cast is null, nothing changes and the step stays
    // YI.
    fun commit() {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val q = Session.q.trim(); val bg = Session.bg.trim()
        val cast = when (Session.mode) {
            "num" -> castByNums(Session.nums(), if (Session.ziTouchH2) Session.ziH2 else null, now)
            "time" -> castByDate("${Session.dtYear}-${pad2(Session.dtMonth)}-${pad2(Session.dtDay)}",
                if (Session.ziTouchH1) Session.ziH1 else null, now)
            else -> castByClock(now, if (Session.numManual) { val nn = Session.nums(); if (nn.isNotEmpty() && nn.any { it.trim().isEmpty() }) null else Session.nums() } else null,
                if (Session.ziTouchH2) Session.ziH2 else null)
        } ?: return
        Session.cast = cast
        // Auto category is derived from the question and background joined by a space.
        val catId = if (Session.catSel == "auto") autoCat("$q $bg") else Session.catSel
        Session.ctx = buildContext(q, bg, catId, cast)
        // A record is added only when recId is empty. The cast lambda clears recId before each
        // cast, so each new cast stores one record, summarised as the three g entries joined by
        // middle dots, then the zi name plus 时.
        if (Session.recId.isEmpty()) {
            val x = Session.ctx!!
            Session.recId = RecStore.add(x.q, x.bg, "${cast.g[0]} \u00b7 ${cast.g[1]} \u00b7 ${cast.g[2]}\u3000${cast.ziName}时",
                x.cat.name, catId, x.src, cast.zi)
        }
        step = XlrStep.GUA
        // Unlocks leftward swiping; before the first cast, drags can only return to YI.
        Session.swipeUnlocked = true
        Platform.hideIme?.invoke()
    }
    // Remembered once. Every tap rewrites err and errOn, so a valid tap also clears an old error.
    // While CastFx is already playing, a valid tap resets nothing and does not restart the effect.
    val cast = remember { { val v = validateInput(); Session.err = v; Session.errOn = v.isNotEmpty()
        if (v.isEmpty() && !CastFx.playing) {
            Platform.haptic?.invoke(2); Follow.reset(); Session.recId = ""; Session.followReady = false
            Session.askAnswer = ""; Session.askStat = ""; Session.askModelLabel = ""; Session.askErr = ""; Session.askBusy = false
            Session.castSeq++
            CastFx.toX = if (wPx > 0f) wPx / 2f else 540f
            CastFx.toY = 720f
            CastFx.playing = true
        }
    } }

    // Runs once per composition of RootScreen: publishes the scope and back handler, loads the
    // skin, and sets both hour pickers and the date fields to now before the first clock refresh.
    LaunchedEffect(Unit) {
        pageScope = scope
        Platform.onBack = { handleBack() }
        Skin.load()
        val n = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        Session.ziH1 = ziNow("time"); Session.ziH2 = ziNow("clock")
        Session.dtYear = n.year; Session.dtMonth = n.monthNumber; Session.dtDay = n.dayOfMonth
        refreshClockNums()
    }
    // 开屏结束后稍等再判断是否弹出引导
    LaunchedEffect(Session.splashOn) { if (!Session.splashOn) { delay(240); maybeGuide() } }
    // 时钟模式下每 2s 刷新一次报数
    LaunchedEffect(Session.mode) { if (Session.mode == "clock") while (true) { delay(2000); refreshClockNums() } }
    // 起卦动画：播放 3.15s，到 2.4s 时真正起卦。
    LaunchedEffect(CastFx.playing) {
        // Setting playing to false at the end restarts this effect, but the if then skips the
        // body.
        if (CastFx.playing) {
            CastFx.clockMs = 0f
            var t = 0f; var fired = false
            // Ticks run in 16 ms steps, t = 0, 16, …, 3136. Since 2400 is a multiple of 16, commit
            // fires exactly once at t = 2400.
            while (t < 3150f) { CastFx.clockMs = t; if (!fired && t >= 2400f) { commit(); fired = true }; delay(16); t += 16 }
            CastFx.clockMs = 3150f; CastFx.playing = false
        }
    }

    // 步骤或宽度变化：平滑移到该步的位置。
    LaunchedEffect(step, wPx) {
        // Skipped until width is known, and when posX is already within 1 px of the target (for
        // example, after a drag-end settle has finished).
        if (wPx <= 0f) return@LaunchedEffect
        val tgt = -step.ordinal.toFloat() * wPx
        if (abs(tgt - posX) < 1f) return@LaunchedEffect
        // Starting from posX keeps the animation continuous with what is on screen, since settling
        // switches rendering to anim.value.
        anim.snapTo(posX)
        settling = true
        anim.animateTo(tgt, tween(300, easing = KY_EASE_OUT))
        posX = tgt
        settling = false
    }

    // Pushed to the host after every successful composition, so a skin change also updates the
    // native page colour.
    val kyBg = KY_BG // 宿主页面底色与之同步
    SideEffect { Platform.setPageBg?.invoke(kyBg.red, kyBg.green, kyBg.blue) }
    var dragAcc by remember { mutableStateOf(0f) }
    // The reminder is requested only when no splash, guide, zoom or recall screen is showing. A
    // null phase draws no banner below.
    val (bannerPhase, onBannerAction) = currentRecallReminder(
        recallForeground && Session.chromeReveal && !Session.splashOn && !Session.guideOn &&
            Session.guideZoom == null && !RecallScreen.open
    )
    Box(
        Modifier.fillMaxSize().background(KY_BG)
            // 点空白处收起键盘
            .pointerInput(Unit) { detectTapGestures { Platform.hideIme?.invoke() } }
            // 横滑切换步骤；第一步向右拖则拉出记录抽屉
            .pointerInput(CardSelection.active) {
                // The key restarts this handler whenever card selection toggles; while selection
                // is active, no drag handling is installed.
                if (CardSelection.active) return@pointerInput
                // Per-gesture locals that live across the callbacks of one handler run;
                // onDragStart resets them.
                var dragBlocked = false
                var dragRec = false
                var recAcc = 0f
                var dragDecided = false
                var decideAcc = 0f
                var dragDownX = 0f
                var dragDownY = 0f
                var firstMove = true
                var baguaIdx = -1
                detectHorizontalDragGestures(
                    onDragStart = {
                        dragBlocked = CardSelection.active || Session.recordsOpen || Session.settingsOpen || Session.guideOn || Session.skinMenuOpen || Session.splashOn || RecallScreen.open
                        dragRec = false
                        recAcc = 0f
                        dragDecided = false
                        decideAcc = 0f
                        if (!dragBlocked && !CardSelection.active) {
                            dragAcc = 0f
                            baguaIdx = -1
                            firstMove = true
                            // If a settle is running, continue the drag from the visible position
                            // instead of the stale posX, and stop the settle so that its end does
                            // not write its target over the drag.
                            posX = if (settling) anim.value else posX
                            // Stopping the Animatable cancels the settle's animateTo, so that
                            // coroutine never reaches its posX and settling writes.
                            if (settling) scope.launch(start = CoroutineStart.UNDISPATCHED) { anim.stop() }
                            settling = false
                            Session.stepLabelClosed = true
                            Session.stepGlyphOverride = null
                            // A fresh random group of four trigram names is drawn for each
                            // gesture.
                            Session.baguaGrp = BAGUA_ALL.shuffled().take(4)
                        }
                    },
                    onDragEnd = {
                        if (!dragBlocked && !CardSelection.active) {
                            if (dragRec) {
                                dragRec = false
                                Session.recDragging = false
                                // Progress 0.32 corresponds to a drag of about 0.096·wPx: (1 − r)²
                                // = 0.68 gives r ≈ 0.175 of the 0.55·wPx range.
                                if (Session.recProg > 0.32f) RecDrawer.open(scope) else RecDrawer.close(scope)
                            } else {
                                Session.stepGlyphOverride = null
                                if (wPx > 0f) {
                                    val anchor = -step.ordinal.toFloat() * wPx
                                    // Offset from the current step's rest position. For example,
                                    // with wPx = 1000 on GUA (anchor −1000), posX = −1300 gives
                                    // −300, which is past −220, so the strip moves to the next
                                    // step.
                                    val acc0 = posX - anchor
                                    val s0 = step
                                    // 拖过 22% 屏宽即换步；未解锁时只能回到第一步
                                    val tgtS = if (acc0 < -wPx * 0.22f) s0.next() else if (acc0 > wPx * 0.22f) s0.prev() else s0
                                    // While locked, only YI is an allowed target, so every other
                                    // target falls back to the current step.
                                    step = if (tgtS == XlrStep.YI || Session.swipeUnlocked) tgtS else s0
                                }
                                settling = true
                                scope.launch {
                                    val tgt = -step.ordinal.toFloat() * wPx
                                    // For example, 300 px still to travel at wPx = 1000 gives p =
                                    // 0.7 and a 274 ms settle.
                                    val p = if (wPx > 0f) 1f - (abs(tgt - posX) / wPx).coerceIn(0f, 1f) else 1f
                                    anim.snapTo(posX)
                                    anim.animateTo(tgt, tween(backMs(p), easing = KY_EASE_OUT))
                                    posX = tgt
                                    settling = false
                                }
                            }
                        }
                    },
                    onDragCancel = {
                        if (!dragBlocked && !CardSelection.active) {
                            // A cancelled drawer drag always closes the drawer, while a cancelled
                            // page drag returns to the current step without changing it.
                            if (dragRec) {
                                dragRec = false
                                Session.recDragging = false
                                RecDrawer.close(scope)
                            } else {
                                Session.stepGlyphOverride = null
                                settling = true
                                scope.launch {
                                    val tgt = -step.ordinal.toFloat() * wPx
                                    val p = if (wPx > 0f) 1f - (abs(tgt - posX) / wPx).coerceIn(0f, 1f) else 1f
                                    anim.snapTo(posX)
                                    anim.animateTo(tgt, tween(backMs(p), easing = KY_EASE_OUT))
                                    posX = tgt
                                    settling = false
                                }
                            }
                        }
                    }) { ch, drag ->
                        if (dragBlocked || CardSelection.active) return@detectHorizontalDragGestures
                        if (firstMove) {
                            firstMove = false
                            // The touch-down point is taken from the first drag event and is used
                            // for the segment hit test below.
                            dragDownX = ch.position.x
                            dragDownY = ch.position.y
                            dismissIme()
                        }
                        // Before layout there is nothing to move.
                        if (wPx <= 0f) return@detectHorizontalDragGestures
                        val s0 = step
                        val anchor = -s0.ordinal.toFloat() * wPx
                        var dx = drag
                        // 第一步：先攒够 6px 再判定方向，向右且不在分段控件上则拉记录抽屉
                        if (!dragRec && !dragDecided && s0 == XlrStep.YI && !Session.recordsOpen) {
                            decideAcc += drag
                            if (abs(decideAcc) < 6f) return@detectHorizontalDragGestures
                            dragDecided = true
                            dx = decideAcc
                            decideAcc = 0f
                            // segY0 below zero means no segment band is recorded. Otherwise the
                            // band is widened by 6 px on both sides.
                            val fromSeg = Session.segY0 >= 0f && dragDownY >= Session.segY0 - 6f && dragDownY <= Session.segY1 + 6f
                            // Entering drawer mode opens the drawer at progress 0 and consumes
                            // this first delta.
                            if (dx > 0f && !fromSeg) {
                                dragRec = true
                                recAcc = 0f
                                Session.recDragging = true
                                Session.recProg = 0f
                                Session.recordsOpen = true
                                Platform.haptic?.invoke(1)
                                return@detectHorizontalDragGestures
                            }
                        }
                        if (dragRec) {
                            // recAcc is clamped to 0..0.55·wPx and eased as 1 − (1 − r)². For
                            // example, r = 0.5 gives progress 0.75.
                            recAcc = (recAcc + dx).coerceIn(0f, wPx * 0.55f)
                            val inv = 1f - (recAcc / (wPx * 0.55f)).coerceIn(0f, 1f)
                            Session.recProg = 1f - inv * inv
                            return@detectHorizontalDragGestures
                        }
                        dragAcc += dx
                        val np = posX + dx
                        // 超出可去的范围时用橡皮筋阻尼
                        val blk = np < -XlrStep.JIE.ordinal * wPx - 0.5f || (np < anchor && s0 == XlrStep.JIE) || (np < anchor && s0 == XlrStep.YI && !Session.swipeUnlocked)
                        val overRight = np > 0.5f && s0 == XlrStep.YI
                        // Damping is measured from the current step's anchor. With EDGE_MAX = 54,
                        // an offset of 150 dp maps to 27 dp, and the result never reaches 54 dp.
                        posX = if (!blk && !overRight) np else damp(np - anchor, density * EDGE_MAX) + anchor
                        val off = np - anchor
                        // The glyph shows only when the drag heads toward a step the release could
                        // actually reach. It uses the undamped offset.
                        val glyphOn = if (off < 0f) s0 != XlrStep.JIE && Session.swipeUnlocked else s0 != XlrStep.YI
                        val grp = Session.baguaGrp
                        if (glyphOn && grp.isNotEmpty()) {
                            // 按拖动距离逐档换卦名，换档时轻震
                            val idx = ((abs(off) / swipeMin).coerceIn(0f, 1f) * 4f).toInt().coerceIn(0, grp.size - 1)
                            Session.stepGlyphOverride = grp[idx]
                            if (idx != baguaIdx) { baguaIdx = idx; Platform.haptic?.invoke(0) }
                        } else {
                            Session.stepGlyphOverride = null
                        }
                    }
            }
    ) {
        AuraLayer()
        SkinBackdropLayer()
        // 一层极淡的暗色渐变
        Box(Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0f, 0f, 0f, 0.020f), Color(0f, 0f, 0f, 0.015f)))))
        // Matches the source used by the step effect and the drag settles, so the pages follow
        // whichever one is driving.
        val cx = if (settling) anim.value else posX
        Box(
            Modifier.fillMaxSize().clipToBounds()
                .onSizeChanged { if (it.width > 0) wPx = it.width.toFloat() },
        ) {
            // 第一步 YI
            Box(Modifier.fillMaxSize().graphicsLayer { translationX = cx }) {
                YiContent(cast)
            }
            // 第二步 GUA
            Box(Modifier.fillMaxSize().graphicsLayer { translationX = cx + wPx }) {
                // The boolean marks GUA as current; the callbacks move forward to JIE or back to
                // YI.
                GuaContent({ step = XlrStep.JIE }, step == XlrStep.GUA, { step = XlrStep.YI })
            }
            // 第三步 JIE
            Box(Modifier.fillMaxSize().graphicsLayer { translationX = cx + 2 * wPx }) {
                JieContent(step == XlrStep.JIE) {
                    // Clearing recId here makes the next commit store a new record.
                    Session.clear(); Session.evidenceOpen = false; EvOpen.clear(); Session.recId = ""
                    step = XlrStep.YI }
            }
        }
        // Drawn in this order, so AppToast sits above every other overlay.
        TopBar(step); SkinMenuOverlay(); CastFxLayer(); AskPicker(); SettingsOverlay(); RecordsOverlay(); RecallOverlay(); SplashOverlay(); GuideOverlay(); AppToast()
        if (bannerPhase != null) {
            // The top bar takes 46 dp of spacer plus 40 dp of bar, so the 98 dp top padding leaves
            // a 12 dp gap above the banner.
            Box(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 98.dp, end = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                RecallReminderBanner(bannerPhase, onBannerAction)
            }
        }
    }
}

/** 顶栏：左为记录按钮，中为步骤标，右为换肤与昼夜切换。 */
@Composable private fun TopBar(step: XlrStep) {
    // Scope for the animated drawer open that the menu button launches.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(46.dp))
        Box(Modifier.fillMaxWidth().height(40.dp)) {
            GlassSurface(
                Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(40.dp)
                    .tapNoIndication { dismissIme(); RecDrawer.open(scope) },
                RoundedCornerShape(999.dp)
            ) { MenuGlyph() }
            Box(Modifier.align(Alignment.Center)) { StepBadge(step.ch, step.label) }
            Row(Modifier.align(Alignment.CenterEnd).padding(end = 16.dp)) {
                // The two 43 dp buttons are rounded only on their outer sides, so together they
                // form one pill.
                GlassSurface(
                    Modifier.width(43.dp).height(40.dp).tapNoIndication { dismissIme(); Session.skinMenuOpen = !Session.skinMenuOpen },
                    RoundedCornerShape(999.dp, 0.dp, 0.dp, 999.dp)
                ) { SkinGlyph() }
                GlassSurface(
                    Modifier.width(43.dp).height(40.dp).tapNoIndication { dismissIme(); Skin.toggleDayNight() },
                    RoundedCornerShape(0.dp, 999.dp, 999.dp, 0.dp)
                ) { if (Skin.dark) SunGlyph() else MoonGlyph() }
            }
        }
    }
}
