package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.semantics.Role
import com.tencent.kuikly.compose.ui.semantics.onClick
import com.tencent.kuikly.compose.ui.semantics.role
import com.tencent.kuikly.compose.ui.semantics.semantics
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

@Composable
fun FaqPage() {
    // Question of the FAQ entry that is currently expanded, null when none is.
    val expandedQuestion = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The header is a lazy item, so it scrolls with the entries instead of staying fixed.
        item {
            Text(text = "常见问题", fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.size(8.dp))
            Text(text = "这里整理用户最常问到的问题。", fontSize = 14.sp)
            Spacer(modifier = Modifier.size(12.dp))
        }
        item(content = settingsTextSecTitles)
        items(FAQ_ITEMS.size) { idx ->
            FaqItemContent(FAQ_ITEMS, expandedQuestion, idx)
        }
        // Adds space below the last entry.
        item {
            Spacer(modifier = Modifier.size(24.dp))
        }
    }
}

@Composable
fun NotePage() {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        item {
            Text(text = "关注我们", fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.size(10.dp))
        }
        item(content = settingsTextDisclaimer)
    }
}

@Composable
internal fun RecallNotificationSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Latest values, read by the long-lived semantics and pointer input lambdas.
    val current by rememberUpdatedState(checked)
    val change by rememberUpdatedState(onCheckedChange)
    // The 48dp box is the tap and accessibility target, with the switch drawn at its end.
    Box(
        modifier = Modifier.size(48.dp, 48.dp).semantics {
            role = Role.Switch
            // The label names the action a click will perform, so it flips with the current state.
            onClick(
                label = if (current) {
                    "关闭回观系统通知"
                } else {
                    "开启回观系统通知"
                },
            ) {
                change(!current)
                // Returning true reports the accessibility click as handled.
                true
            }
        }.pointerInput(Unit) {
            // pointerInput is keyed on Unit, so this block is never restarted when checked
            // changes. It reads current and change, so a tap after a recomposition flips the
            // latest value rather than the one from the first composition.
            detectTapGestures {
                change(!current)
            }
        },
        contentAlignment = Alignment.CenterEnd,
    ) {
        GlassSwitch(checked, true, onCheckedChange)
    }
}
