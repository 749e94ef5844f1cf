package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.torsatra.k.judge.ClockNums
import com.torsatra.k.judge.ZHI
import com.torsatra.k.judge.clockNums
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// ═══════════════════════════════════════════════════════════════
// 公共部件
// ═══════════════════════════════════════════════════════════════

// 点击调 onTap；长按时若传了 onTapAt 则把长按坐标交给它，否则调 onLongPress。

@Composable
fun Modifier.tapOrLongPress(onTap: () -> Unit, onLongPress: () -> Unit, onTapAt: ((Offset) -> Unit)? = null): Modifier {
    val tap by rememberUpdatedState(onTap)
    val lp by rememberUpdatedState(onLongPress)
    val tapAt by rememberUpdatedState(onTapAt)
    // Keyed on Unit so the gesture loop survives recomposition; the rememberUpdatedState values
    // above still reach the newest callbacks.
    return pointerInput(Unit) {
        detectTapGestures(
            onTap = { tap() },
            onLongPress = { pos ->
                val at = tapAt
                if (at != null) at(pos) else lp()
            }
        )
    }
}

/** 按系统时区的当前时间取时钟数 */
private fun nowClock(): ClockNums = clockNums(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))

/**
 * "time" and every other mode keep separate manual picks; without one, the current hour's zi is
 * used.
 */
fun ziNow(mode: String): Int =
    if (mode == "time") (if (Session.ziTouchH1) Session.ziH1 else nowClock().zi)
    else (if (Session.ziTouchH2) Session.ziH2 else nowClock().zi)

fun refreshClockNums() {
    if (Session.mode != "clock" || Session.numManual) return
    val n = nowClock()
    Session.setNums(n.nums.map { it.toString() })
}

fun setAskMode(m: String) {
    dismissIme()                             // 切次不能带着键盘；换内容前先收
    val old = Session.mode
    // 切走数字模式时存下当前数字，切回时原样恢复（没存过就给三个空位）
    if (old == "num" && m != "num") Session.numsStash = Session.nums()
    // Runs only on an actual switch into "num", so staying there keeps the current digits.
    if (old != "num" && m == "num") Session.setNums(Session.numsStash ?: listOf("", "", ""))
    Session.mode = m
    if (m != "clock") Session.numManual = false      // 切走时钟模式=清回自动
    if (m != old && m == "num") { Session.detailOpen = true; Session.detailManual = false }   // 切进数字=卦象打开+回自动
    if (m == "clock") refreshClockNums()             // 切过来就读；手动态不改数
    Session.errOn = false
}

fun miniText(mode: String): String {
    if (mode == "num") return "报完不要改；报了 0 当 10 取，报了两位数也不重报。记得选起卦时辰。"
    if (mode == "time") return "测比赛、考试、事故等有明确官方时间的事，把日期填成事件发生的时间再起卦。"
    // 时钟模式：说明当前按手动数字还是按当前时间起卦
    val n = nowClock()
    // Pads minutes only, so 9:05 shows as "9:05".
    fun pad(x: Int) = if (x < 10) "0$x" else "$x"
    return if (Session.numManual)
        "手动取数：按 ${Session.nums().joinToString(" / ")} 起卦 · ${ZHI[n.zi - 1]}时（收起九数就回到自动）"
    else "时间取数：现在是 ${n.hh}:${pad(n.mm)} ⇒ 按 ${n.nums.joinToString(" / ")} 起卦 · ${ZHI[n.zi - 1]}时（软件自动读取，起卦以当时为准）"
}
