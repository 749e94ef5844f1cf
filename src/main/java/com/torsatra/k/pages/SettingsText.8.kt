package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.selection.toggleable
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.semantics.Role
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * Settings row that freezes or resumes the fog for the current fog level. Both the whole row and
 * the switch toggle it.
 */
@Composable
internal fun FogFreezeControl() {
    // This snapshot only drives the labels below. The click handlers re-read Skin instead of using
    // these values.
    val level = Skin.fogLevel
    val frozen = Skin.isFogFrozen(level)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .toggleable(value = frozen, role = Role.Switch) { checked ->
                // Re-read the current fog level so the toggle acts on the live setting.
                if (checked != Skin.isFogFrozen(Skin.fogLevel)) Skin.toggleFogFrozen(Skin.fogLevel)
            }
            .padding(top = 12.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f).padding(end = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("冻结雾气", fontSize = 13f, fontWeight = 500, lineHeight = 21f)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (frozen) "已冻结" else "流动中",
                    fontSize = 10f,
                    color = if (frozen) KY_ACCENT else KY_DIM2,
                    fontWeight = if (frozen) 600 else 400,
                    lineHeight = 18f,
                )
            }
            // The frozen text takes precedence. The realtime wording needs both level 2 and
            // realtimeFogAvailable().
            Text(
                if (frozen) "已停在当前画面，关闭后继续流动。"
                else if (level == 2 && realtimeFogAvailable()) "开启后定格当前雾景，停止持续生成。"
                else "开启后停在此刻，减少持续动画开销。",
                fontSize = 11f,
                color = KY_DIM2,
                lineHeight = 18f,
            )
        }
        // Uses the same guarded toggle as the row. toggleFogFrozen only runs when the requested
        // state differs from the live one, so a repeated or stale callback cannot flip it back.
        GlassSwitch(frozen) { checked ->
            if (checked != Skin.isFogFrozen(Skin.fogLevel)) Skin.toggleFogFrozen(Skin.fogLevel)
        }
    }
}
