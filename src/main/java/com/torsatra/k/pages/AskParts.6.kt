package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.requiredHeight
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.foundation.text.KeyboardActions
import com.tencent.kuikly.compose.foundation.text.KeyboardOptions
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.input.ImeAction
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

@Composable
fun BgFold() {
    // Collapsible supplementary-background fold.
    // The open flag (Session.bgOpen) and bg text (Session.bg) live in Session,
    // so collapsing the fold never loses the text. Opening reveals an 84dp
    // field with a placeholder; closing keeps `bg` intact.
    // Chevron rotates 90deg open / 0 closed, ease-out 220ms.
    val rot by animateFloatAsState(if (Session.bgOpen) 90f else 0f, tween(220, easing = KY_EASE_OUT))
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header row (tappable): animated chevron + "补充背景（选填，越具体越准）"
        Row(modifier = Modifier.fillMaxWidth()
            .tapNoIndication {
                // Both the chevron rotation and the panel height animate from this one flag.
                Session.bgOpen = !Session.bgOpen
            },
            verticalAlignment = Alignment.CenterVertically) {
            Text("▸", color = KY_DIM2, fontSize = 11f, lineHeight = 18f,
                modifier = Modifier.graphicsLayer { rotationZ = rot })
            Spacer(Modifier.width(7.dp))
            Text("补充背景（选填，越具体越准）", color = KY_DIM2, fontSize = 14f)
        }
        // Animated expand (260ms) for the panel.
        val h by animateFloatAsState(if (Session.bgOpen) 92f else 0f, tween(260, easing = KY_EASE_OUT))
        // The panel leaves composition once the animated height falls to 0.5dp or below, so a
        // closed fold lays out nothing; while closing it stays until the animation nearly
        // finishes.
        if (h > 0.5f) {
            // The animated height clips the fixed-height panel.
            Box(modifier = Modifier.fillMaxWidth().height(h.dp).clipToBounds()) {
                // requiredHeight keeps the panel at its full 92dp (8dp spacer plus 84dp field)
                // while the outer Box clips it to the animated height, so the content slides
                // rather than squashing.
                Column(modifier = Modifier.fillMaxWidth().requiredHeight(92.dp)) {
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The placeholder sits under the field in the same Box and shows only
                        // while bg is empty; the field comes after it, so it draws on top.
                        if (Session.bg.isEmpty()) {
                            Text("相关的实际情况。例如：已婚；对方是同事；面试是下周三；猫上次在阳台丢的。",
                                color = KY_DIM2, fontSize = 13f, lineHeight = 20f)
                        }
                        // Edits go straight to Session.bg, so text typed here survives the panel
                        // leaving composition.
                        BasicTextField(value = Session.bg, onValueChange = { Session.bg = it },
                            modifier = Modifier.fillMaxWidth().height(84.dp),
                            textStyle = TextStyle(color = KY_INK, fontSize = 13.sp, lineHeight = 20.sp),
                            cursorBrush = SolidColor(KY_INK))
                    }
                }
            }
        }
    }
}

/** Persistent bottom input + CTA. */
@Composable
private fun BottomBar(onSubmit: () -> Unit) {
    // Outer padding around the whole row keeps it off the bottom edge.
    val len = Session.q.length
    Row(modifier = Modifier.fillMaxWidth()
        .padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Expand/shrink — purely state-bound (width/height/background).
        // 160dp is the open ceiling.
        val taExpanded = len > 18
        // Default grows +20 over the 76dp base; expanded grows +60 instead
        // (clamped to the 160 ceiling).
        val taHeightDp = (if (taExpanded) 76 + 60 else 76 + 20).coerceAtMost(160)
        // The height is 96dp while q is 18 characters or fewer and 136dp beyond that; with these
        // numbers the 160 clamp leaves both unchanged.
        Row(modifier = Modifier
            .weight(1f)
            .height(taHeightDp.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(KY_SURFACE)
            .padding(top = 10.5.dp, start = 16.dp, end = 12.dp, bottom = 10.5.dp),
            verticalAlignment = if (taExpanded) Alignment.Bottom else Alignment.CenterVertically) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // The hint is limited to one line so it never grows the input row.
                if (Session.q.isEmpty()) {
                    Text("输入你想问的，问得越具体结论越准",
                        color = KY_DIM2, fontSize = 15f, maxLines = 1)
                }
                // The keyboard's send action submits.
                BasicTextField(value = Session.q, onValueChange = { Session.q = it },
                    textStyle = TextStyle(color = KY_INK, fontSize = 15.sp, lineHeight = 22.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSubmit() }),
                    modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.width(10.5.dp))
        // CTA pill built from Box+Text; its width is a constant.
        Box(modifier = Modifier
            .width(9.0.dp.let { 104.dp })
            .height(47.5.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (Session.q.isEmpty()) KY_DIM2 else KY_OK)
            .tapNoIndication { if (Session.q.isNotEmpty()) onSubmit() },
            contentAlignment = Alignment.Center) {
            // An empty question shows gold text on the dim pill; otherwise dark text sits on
            // green, matching the tap guard that skips onSubmit when q is empty.
            Text("✦ 推演", color =
                if (Session.q.isEmpty()) KY_WARN else Color(0xFF052E1C), fontSize = 15f)
        }
    }
}
