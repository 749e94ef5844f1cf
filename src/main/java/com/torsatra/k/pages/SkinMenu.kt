/*
 * Shows a theme-picker popup over the whole screen while Session.skinMenuOpen is true, and draws
 * nothing otherwise. That flag is the shared state. Tapping anywhere outside the menu or picking a
 * skin clears it, and the next recomposition removes the overlay. A local shown flag, flipped
 * shortly after the popup first composes, drives three 200 ms animations for fade, slide and
 * scale. The menu lists one row per entry in SKINS and highlights the row whose key equals
 * Skin.cur.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.tencent.kuikly.compose.animation.core.FastOutSlowInEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.dp

import kotlinx.coroutines.delay

/**
 * 主题菜单浮层：皮肤切换；点外部关闭，点选择即应用并关闭。
 */
@Composable
fun SkinMenuOverlay() {
    // Because this returns before remember runs, closing the menu drops the shown state, so each
    // reopen starts hidden and plays the entrance again.
    if (!Session.skinMenuOpen) return
    // 弹出动效：opacity 0→1、translateY 8→0、scale 0.98→1；shown 由首帧后置 true 触发。
    var shown by remember { mutableStateOf(false) }
    // The first composition records the hidden values (0, 8, 0.98) as starting points. Flipping
    // shown about 16 ms later gives the three animations new targets to tween toward.
    LaunchedEffect(Unit) { delay(16); shown = true }
    // All three animations share the same 200 ms tween, so fade, slide and scale finish together.
    val composeAlpha by animateFloatAsState(targetValue = if (shown) 1f else 0f, animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing))
    // The 8 here is in dp. graphicsLayer converts it to pixels, so the slide distance is the same
    // on every screen density.
    val composeOffsetY by animateFloatAsState(targetValue = if (shown) 0f else 8f, animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing))
    val composeScale by animateFloatAsState(targetValue = if (shown) 1f else 0.98f, animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing))
    // 整屏容器
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 整屏拦截点击（点外部关闭）
        Box(
            modifier = Modifier.fillMaxSize().tapSwallow {
                // Clearing the flag removes the whole overlay at once, with no exit animation.
                Session.skinMenuOpen = false
            },
        )
        // 菜单本体（右上）
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.align(alignment = Alignment.TopEnd).padding(top = 94.dp, end = 16.dp)
                .width(width = 210.dp)
                .graphicsLayer { alpha = composeAlpha; translationY = composeOffsetY.dp.toPx(); scaleX = composeScale; scaleY = composeScale }
                .clip(shape = RoundedCornerShape(14.dp))
                .background(color = KY_SURFACE.copy(alpha = 0.98f))
                .border(width = Skin.borderW, color = KY_LINE, shape = RoundedCornerShape(14.dp))
                .padding(6.dp),
        ) {
            Text(
                text = "主题",
                fontSize = 10f,
                color = KY_DIM2,
                lineHeight = 17f,
                modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 6.dp),
            )
            for (d in SKINS) {
                // Exactly the rows whose key equals Skin.cur get the accent background, text
                // colour and weight 600.
                val active = d.key == Skin.cur
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                        .clip(shape = RoundedCornerShape(8.dp))
                        .background(color = if (active) KY_ACCENT_BG2 else Color(0f, 0f, 0f, 0f))
                        .tapNoIndication {
                            // Applying the skin and closing happen in one tap, so the overlay
                            // disappears as the new skin takes effect.
                            Skin.apply(d.key)
                            Session.skinMenuOpen = false
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    SkinSwatch(d)
                    Spacer(modifier = Modifier.width(10.dp))
                    // Weight 1f makes the name fill the leftover width, which pushes the tag text
                    // to the row's right edge.
                    Text(
                        text = d.name,
                        fontSize = 13f,
                        color = if (active) KY_ACCENT else KY_INK,
                        fontWeight = if (active) 600 else 400,
                        lineHeight = 20f,
                        modifier = Modifier.weight(1f),
                    )
                    Text(text = d.tag, fontSize = 10f, color = KY_DIM2, lineHeight = 17f)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}
