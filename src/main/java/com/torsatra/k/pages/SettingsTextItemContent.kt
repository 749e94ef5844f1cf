/*
 * Builds the "Theme" and "Display" sections of the settings list as a single lazy-list item. Theme
 * shows the skins in rows of two. Display reads `Skin.dark`, `Skin.def.name` and `Skin.fogLevel`
 * to set labels and hint text. It switches day and night through `Skin.toggleDayNight`, and shows
 * the fog freeze control only while the fog level is above zero.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.unit.dp

/** 设置页中“主题”与“显示”两部分的列表项内容。 */
object SettingsTextItemContent {
    /**
     * Because `invoke` is an operator extension on `LazyItemScope`, the object can be called like
     * a function from inside a lazy item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SetSecTitle("主题", 0)
        val skins = SKINS
        // 每行并排放两个皮肤卡片，数量为奇数时右侧留空
        for (i in skins.indices step 2) {
            val left = skins[i]
            val right = skins.getOrNull(i + 1)
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both boxes weigh 1f, so each tile gets half the width, and an empty right box
                // still holds the left tile to half.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { SkinTile(left) }
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { if (right != null) SkinTile(right) }
            }
        }
        Spacer(Modifier.height(10.dp))

        SetSecTitle("显示", 0)
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(veil(0.42f)).border(Skin.borderW, KY_LINE, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("日夜", fontSize = 13f, fontWeight = 600, lineHeight = 20f)
                    // Joins the mode word and the current skin name, so dark mode shows "深色 · "
                    // followed by that name.
                    Text((if (Skin.dark) "深色 · " else "浅色 · ") + Skin.def.name, fontSize = 11f, color = KY_DIM2, lineHeight = 17f)
                }
                // The label names the mode the button will switch to, not the one in use.
                SetBtn(if (Skin.dark) "切到白天" else "切到黑夜", primary = true, onClick = { Skin.toggleDayNight() })
            }
            // A 1dp divider with 12dp space on each side splits the day/night row from the fog
            // settings.
            Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE)); Spacer(Modifier.height(12.dp))
            Text("背景雾气", fontSize = 13f, fontWeight = 600, lineHeight = 20f)
            Spacer(Modifier.height(8.dp))
            FogLevelControl()
            Spacer(Modifier.height(6.dp))
            Text(
                when {
                    Skin.fogLevel == 0 -> "淡雾静置，减少动态消耗。"
                    Skin.fogLevel == 1 -> "雾气沿平滑路径缓缓游移。"
                    !realtimeFogAvailable() -> "当前系统使用轻柔流动，实时流雾需要 Android 13 或以上。"
                    else -> "雾形持续变化、交织流动。"
                },
                fontSize = 11f,
                color = KY_DIM2,
                lineHeight = 17f
            )
            // The divider and the freeze control appear together, only for a fog level above zero.
            if (Skin.fogLevel > 0) {
                Spacer(Modifier.height(12.dp)); Box(Modifier.fillMaxWidth().height(0.5.dp).background(KY_LINE)); FogFreezeControl()
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}
