package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.ZHI

@Composable
fun AskPicker() {
    val open = remember { mutableStateOf(false) }     // 进入/退出开关
    val kind = remember { mutableStateOf("cat") }      // 上次展示的选择器种类
    val progress = remember { Animatable(0f) }         // 弹窗进出 & 滑动的动画进度
    val p = Session.picker
    // Rekeyed on each change of Session.picker; a new value cancels a running animation and
    // restarts from the current progress.
    LaunchedEffect(p) {
        val current = Session.picker
        if (current != null) {
            // Set kind before open so the first visible frame lists the right items.
            kind.value = current
            open.value = true
            progress.animateTo(1f, tween(280, easing = KY_EASE_OUT))
        } else if (open.value) {
            // Slide out before clearing open; kind keeps the last value, so the sheet keeps its
            // content while it leaves.
            progress.animateTo(0f, tween(200, easing = KY_EASE_IN))
            open.value = false
        }
    }
    // While closed, nothing is composed, not even the scrim.
    if (!open.value) return
    val k = kind.value
    val items = pickerItems(k)
    val sel = pickerSelected(k)
    // The sheet is 52 + 1 + 380 + 10 = 443dp tall, so a 452dp offset at progress 0 hides it fully;
    // at 0.5 it sits 226dp down.
    val dp452px = LocalDensity.current.run { 452.dp.toPx() }

    Box(Modifier.fillMaxSize()) {
        // 遮罩，点击关闭
        Box(
            Modifier.fillMaxSize()
                .background(Color(0f, 0f, 0f, progress.value * 0.34f))
                .tapSwallow { Session.picker = null }
        )
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .graphicsLayer { translationY = (1f - progress.value) * dp452px }
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(KY_BG),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // sheet__head
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(pickerTitle(k), fontSize = 15f, fontWeight = 500, lineHeight = 22f)
                Spacer(Modifier.weight(1f))
                // Clearing Session.picker here or on the scrim runs the exit branch above.
                Text("收起", fontSize = 12.5f, color = KY_DIM2, lineHeight = 20f, modifier = Modifier.tapNoIndication { Session.picker = null })
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
            // sheet__list
            LazyColumn(Modifier.fillMaxWidth().height(380.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
                items(items.size) { i -> AskPickerItem(items, sel, k)(this, i) }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/** 公历某月的天数。 */
private fun daysIn(y: Int, m: Int): Int = when (m) {
    2 -> if ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

/** 选择器的选项 (id, 显示名)：年（农历表范围）/ 月 / 日 / 时辰（1..12 = 子..亥），其余为事类。 */
private fun pickerItems(kind: String): List<Pair<String, String>> = when (kind) {
    "year" -> (2020..2040).map { "$it" to "$it 年" }
    "month" -> (1..12).map { "$it" to "$it 月" }
    "day" -> (1..daysIn(Session.dtYear, Session.dtMonth)).map { "$it" to "$it 日" }
    "zi" -> (1..12).map { "$it" to "${ZHI[it - 1]}时 · ${(it * 2 + 21) % 24}–${(it * 2 - 1) % 24} 点" }
    else -> CAT_OPTS
}

/** 当前选中项的 id。 */
private fun pickerSelected(kind: String): String = when (kind) {
    "year" -> "${Session.dtYear}"
    "month" -> "${Session.dtMonth}"
    "day" -> "${Session.dtDay}"
    "zi" -> "${ziNow(Session.mode)}"
    else -> Session.catSel
}

private fun pickerTitle(kind: String): String = when (kind) {
    "year" -> "选择年份"
    "month" -> "选择月份"
    "day" -> "选择日期"
    "zi" -> "起卦时辰"
    else -> "事类"
}

/** 写回所选，收起选择器。时辰按模式分开记（月日时 → ziH1，其余 → ziH2）；换年月后日子不超过当月天数。 */
internal fun applyPick(kind: String, id: String) {
    val v = id.toIntOrNull() ?: 0
    when (kind) {
        "year" -> Session.dtYear = v
        "month" -> Session.dtMonth = v
        "day" -> Session.dtDay = v
        "zi" -> if (Session.mode == "time") { Session.ziH1 = v; Session.ziTouchH1 = true } else { Session.ziH2 = v; Session.ziTouchH2 = true }
        else -> Session.catSel = id
    }
    Session.dtDay = Session.dtDay.coerceAtMost(daysIn(Session.dtYear, Session.dtMonth))
    Session.picker = null
}
