/*
 * Shows a step-by-step guide overlay driven entirely by Session state. Session.guideOn mounts it
 * with a fade, Session.guideStep picks the card from GUIDE_STEPS, and Session.guideZoom opens an
 * enlarged screenshot layer on top. The buttons either change guideStep or call closeGuide and
 * goConfig, which store a GUIDE_KEY flag through Platform.put and clear guideOn. maybeGuide reads
 * that flag back to decide whether to start the guide at step 0. When guideOn turns false the
 * overlay stays mounted until the exit fade has finished.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.aspectRatio
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp

// —— 版本引导 GuideOverlay —— 分步展示引导卡；跳过/完成时写存档标记。
@Composable
fun GuideOverlay() {
    // 显隐过渡：入场 340ms 淡入，退场 220ms 淡出后再卸载
    var mounted by remember { mutableStateOf(false) }
    val fade = remember { Animatable(0f) }
    // Keyed on guideOn, so each flip cancels the running fade and starts the other one. snapTo(0f)
    // makes every entry start from fully transparent, even if an exit fade was cut short. The
    // else-if skips the exit fade when the overlay was never mounted.
    LaunchedEffect(Session.guideOn) {
        if (Session.guideOn) { mounted = true; fade.snapTo(0f); fade.animateTo(1f, tween(340, easing = KY_EASE_OUT)) }
        else if (mounted) { fade.animateTo(0f, tween(220, easing = KY_EASE_IN)); mounted = false }
    }
    // Everything remembered below this return is composed only while mounted. A later remount
    // therefore starts shownStep from the current guideStep, and the first card appears without a
    // step slide.
    if (!mounted) return
    val densityV = LocalDensity.current
    val slidePx = with(densityV) { 46.dp.toPx() }   // 整卡入场时的上浮距离
    // 步骤切换 fade+slide 260ms，方向随前进/后退而定
    var shownStep by remember { mutableStateOf(Session.guideStep) }
    // Starting at 1 means the card shown on mount is already at rest.
    val stepAnim = remember { Animatable(1f) }   // 1 = 静止
    var dir by remember { mutableStateOf(1f) }
    LaunchedEffect(Session.guideStep) {
        if (Session.guideStep != shownStep) {
            // Moving forward gives dir = 1, so the new content starts 30dp to the right and slides
            // left into place. Moving back starts it 30dp to the left instead.
            dir = if (Session.guideStep > shownStep) 1f else -1f
            shownStep = Session.guideStep
            stepAnim.snapTo(0f); stepAnim.animateTo(1f, tween(260, easing = KY_EASE_OUT))
        }
    }
    val stepSlidePx = with(densityV) { 30.dp.toPx() }
    val shown = shownStep
    // A guideStep outside the list falls back to the content of the first step.
    val st = GUIDE_STEPS.getOrElse(shown) { GUIDE_STEPS[0] }
    // With four steps, last is true only at guideStep 3.
    val last = Session.guideStep >= GUIDE_STEPS.size - 1
    // 全屏底板随 fade 淡入；点底板 = 跳过
    Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = fade.value }.background(KY_BG).tapNoIndication { closeGuide("skip") }) {
    Column(modifier = Modifier.fillMaxSize()
            .graphicsLayer {
                // At fade 0 the card sits 46dp lower and is scaled to 0.975. At fade 1 it is at
                // rest with scale 1. For example, fade 0.5 gives a 23dp offset and a scale of
                // 0.9875.
                translationY = slidePx * (1f - fade.value)
                // scale 0.975→1：与淡入一起"托起"
                val s = 0.975f + 0.025f * fade.value
                scaleX = s; scaleY = s
            }
            .padding(horizontal = 16.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // 卡片吞掉点击，避免误触底板的"跳过"
        val guideCard = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
            .border(Skin.borderW, KY_LINE, RoundedCornerShape(18.dp)).tapNoIndication {}
        Column(modifier = guideCard.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${Session.guideStep + 1} / ${GUIDE_STEPS.size}", fontSize = 11f, color = KY_DIM2, letterSpacing = 1.8f)
                Spacer(modifier = Modifier.weight(1f))
                Box(modifier = Modifier.tapNoIndication { closeGuide("skip") }.padding(horizontal = 8.dp, vertical = 5.dp)) {
                    Text("跳过", fontSize = 12f, color = KY_DIM2, letterSpacing = 1.2f)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(st.t, Modifier.graphicsLayer { alpha = stepAnim.value; translationX = dir * stepSlidePx * (1f - stepAnim.value) },
                19f, KY_INK, 600, true, 1.5f)   // 标题随步骤切换同走滑动淡入
            Spacer(modifier = Modifier.height(10.dp))
            // With weight(1f, fill = false), the list takes only the height its content needs but
            // never more than the space left. This keeps the button row below it on screen when a
            // step's text is long.
            LazyColumn(modifier = Modifier.weight(1f, fill = false)
                .graphicsLayer { alpha = stepAnim.value; translationX = dir * stepSlidePx * (1f - stepAnim.value) }) {
                item(content = GuideOverlayStepBody(st))
                if (st.link.isNotEmpty()) {
                    item(content = GuideOverlayStepLink(st))
                }
                // Tapping the screenshot sets Session.guideZoom to the same image id, which opens
                // the zoom layer further down.
                if (st.img.isNotEmpty()) {
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                        Box(modifier = Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(8.dp)).background(KY_BG)) {
                            // 点截图打开全屏放大层
                            Image(painter = rememberAsyncImagePainter("assets://common/guide/${st.img}.webp"), contentDescription = "智谱开放平台截图",
                                modifier = Modifier.fillMaxSize().tapNoIndication { Session.guideZoom = st.img }, contentScale = ContentScale.Fit)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back button appears only from step 1 onward. The coerceAtLeast call keeps
                // the index from going below 0.
                if (shown > 0) {
                    GuideBtn("上一步", false, Modifier.weight(1f)) { Session.guideStep = (shown - 1).coerceAtLeast(0) }
                    Spacer(modifier = Modifier.width(12.dp))
                }
                val btn = buttonText(st, last)   // 按钮文案与动作同源
                GuideBtn(btn, true, Modifier.weight(1f)) {
                    // The checks run in the same order as buttonText, so the label always matches
                    // the action. A step with go set opens the config page even when it is the
                    // last step.
                    if (st.go) goConfig() else if (last) closeGuide("done") else Session.guideStep = shown + 1
                }
            }
        }
    }
    // 截图放大层：全屏黑底 + 居中截图；点任意处关闭
    Session.guideZoom?.let { id ->
        val zoom = remember { Animatable(0f) }   // 淡入 0→1
        // The zoom animation is remembered inside let, so it is dropped when guideZoom becomes
        // null. Keying on id restarts the fade whenever a different screenshot is opened.
        LaunchedEffect(id) {
            zoom.snapTo(0f); zoom.animateTo(1f, tween(200, easing = KY_EASE_OUT))
        }
        // This layer is drawn after the card column inside the same Box, so it sits above both the
        // card and the backdrop.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = zoom.value }
                .background(Color(0f, 0f, 0f, 0.92f)).tapSwallow { Session.guideZoom = null }, contentAlignment = Alignment.Center) {
            Image(painter = rememberAsyncImagePainter("assets://common/guide/${id}.webp"), contentDescription = "智谱开放平台截图（放大）",
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.86f),
                contentScale = ContentScale.Fit)
        }
    }
    }
}

/**
 * A primary button fills with the accent color and uses the same color for its border. A secondary
 * button is transparent with a line-colored border.
 */
@Composable
private fun GuideBtn(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 主按钮为强调色底；次按钮为透明底加描边
    val shape = RoundedCornerShape(11.dp)
    Box(modifier = modifier.height(44.dp).clip(shape)
        .background(if (primary) KY_ACCENT else Color.Transparent)
        .border(Skin.borderW, if (primary) KY_ACCENT else KY_LINE, shape).tapNoIndication { onClick() }, contentAlignment = Alignment.Center) {
        Text(text, fontSize = 13.5f, fontWeight = 600, color = if (primary) KY_ON_ACCENT else KY_INK, letterSpacing = 0.6f)
    }
}

private fun buttonText(s: GStep, last: Boolean) = if (s.go) "去配置" else if (last) "开始问卦" else "下一步"

/**
 * If Platform.put is null, no flag is stored, so maybeGuide would open the guide again on the next
 * call.
 */
fun closeGuide(flag: String) { Platform.put?.invoke(GUIDE_KEY, flag); Session.guideOn = false }

// 关闭引导并打开设置的 LLM 页
fun goConfig() { closeGuide("done"); dismissIme(); Session.settingsOpen = true; Session.settingsPage = ""; Session.settingsTab = "llm" }

// 未写过引导标记时从第一步开启引导
fun maybeGuide() {
    // Any stored value, whether "skip" or "done", suppresses the guide. Only a missing or empty
    // flag restarts it at step 0.
    if (Platform.get?.invoke(GUIDE_KEY).isNullOrEmpty()) { Session.guideStep = 0; Session.guideOn = true }
}
