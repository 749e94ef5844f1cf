package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp

// ════════════ 单条记录组件 ════════════

@Composable
internal fun RecRow(
    record: Map<String, String>,
    onClick: () -> Unit,
    onPress: (x: Float, y: Float, inactive: Boolean) -> Unit,
) {
    val density = LocalDensity.current
    // Root-space origins of the text box and the button, refreshed on every layout. Until the
    // first layout they stay at Offset.Zero, so an earlier press would report only the raw offset.
    var rowPosition by remember { mutableStateOf(Offset.Zero) }
    var buttonPosition by remember { mutableStateOf(Offset.Zero) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onGloballyPositioned sits before the press handler and the inner padding, so rowPosition
        // and the press offset share the same outer edge. Their sum is a root coordinate, and the
        // 8dp padding stays pressable.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(56.dp)
                    .onGloballyPositioned { coordinates ->
                        rowPosition = coordinates.localToRoot(Offset.Zero)
                    }
                    .recordRowPress(onClick) { offset ->
                        onPress(rowPosition.x + offset.x, rowPosition.y + offset.y, false)
                    }
                    .padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Two lines at lineHeight 21 take 42, which fits the 56dp row height.
            Text(
                text = recordQuestion(record),
                fontSize = 13f,
                fontWeight = 500,
                lineHeight = 21f,
                maxLines = 2,
            )
        }
        Box(
            modifier =
                Modifier
                    .size(42.dp)
                    .onGloballyPositioned { coordinates ->
                        buttonPosition = coordinates.localToRoot(Offset.Zero)
                    }
                    .tapNoIndication {
                        // Anchor at the button's bottom-right corner
                        val buttonSize = with(density) { 42.dp.toPx() }
                        // At density 2.0 the 42dp button is 84px wide, so a button at (300, 100)
                        // anchors at (384, 184). The true flag marks presses that came from the
                        // button.
                        onPress(buttonPosition.x + buttonSize, buttonPosition.y + buttonSize, true)
                    },
            contentAlignment = Alignment.Center,
        ) {
            RecordDrawerGlyph("more")
        }
    }
}
