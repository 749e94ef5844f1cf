package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun SectionDivider() {
    Spacer(Modifier.height(15.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE.copy(alpha = 0.55f)))
    Spacer(Modifier.height(15.dp))
}

@Composable
internal fun RuleDetail(rule: Map<String, String>, onBack: () -> Unit, onAction: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.height(30.dp).tapNoIndication { onBack() }.padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) { Text("‹ 返回准则", fontSize = 12f, color = KY_DIM, lineHeight = 18f) }
            Spacer(Modifier.weight(1f))
            Text("准则", fontSize = 10.5f, color = KY_DIM2, lineHeight = 16f)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                // The rule's fields; its 删掉这条准则 button triggers onAction
                with(RuleDetailItem(rule, onAction)) { Content() }
            }
        }
    }
}

@Composable
fun DayHeader(iso: String) {
    val tz = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(tz)
    val todayKey = today.year.toString() + dayHeaderPad(today.monthNumber) + dayHeaderPad(today.dayOfMonth)
    // Stepping back one epoch day handles month and year rollover, so 2024-03-01 yields
    // 2024-02-29.
    val yesterday = LocalDate.fromEpochDays(today.date.toEpochDays() - 1)
    val yesterdayKey = yesterday.year.toString() + dayHeaderPad(yesterday.monthNumber) + dayHeaderPad(yesterday.dayOfMonth)
    // Dashes are stripped so iso can match the compact year-month-day keys; a match also depends
    // on dayHeaderPad producing the same digits as iso.
    val key = iso.replace("-", "")
    val label = when {
        // An empty string, or one made only of dashes, is labelled as an unknown date.
        key.isEmpty() -> "日期不详"
        key == todayKey -> "今天"
        key == yesterdayKey -> "昨天"
        else -> {
            // Slices assume the yyyy-MM-dd layout: "2024-03-07" gives mm "3" and dd "7" once
            // leading zeros are trimmed.
            val mm = iso.drop(5).take(2).trimStart('0')
            val dd = iso.drop(8).take(2).trimStart('0')
            // Only a date in the current year is shortened to month and day; any other year, or a
            // string shorter than 8 characters, is shown as given.
            if (iso.length >= 8 && iso.take(4) == todayKey.take(4)) {
                "$mm 月 $dd 日"
            } else iso
        }
    }
    Text(label, fontSize = 11f, color = KY_DIM2, lineHeight = 18f,
        modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 6.dp))
}
