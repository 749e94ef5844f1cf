package com.torsatra.k.pages

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.tencent.kuikly.compose.animation.AnimatedVisibility
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.animation.expandVertically
import com.tencent.kuikly.compose.animation.fadeIn
import com.tencent.kuikly.compose.animation.fadeOut
import com.tencent.kuikly.compose.animation.shrinkVertically
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 设置 ›「大模型」：配置摘要与引导；展开后选服务商、填接口与 Key、拉模型、测试与保存。 */
@Composable
fun LlmPage() {
    val draft = LlmDraft
    remember { draft.ensure() }
    val scope = rememberCoroutineScope()
    val cfgSnap = remember { mutableStateOf(LlmStore.load()) }
    val editOpen = remember { mutableStateOf(false) }
    val canShowCollapsedStatus = remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf("") }
    val good = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val pulling = remember { mutableStateOf(false) }
    val customVer = remember { mutableStateOf(0) }
    val advOpen = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val delArm = remember { mutableStateOf("") }
    val reducedMotion = Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()
    // 收起动画走完再放出折叠状态行
    LaunchedEffect(editOpen.value) {
        if (!editOpen.value) { if (!reducedMotion) delay(240); canShowCollapsedStatus.value = true }
    }
    val snap = cfgSnap.value
    val customs = remember(customVer.value) { LlmStore.customs() }
    val providerName = PROVS.firstOrNull { it.base == snap.base }?.n
        ?: LlmStore.customKeyOf(snap.base).let { k -> customs.firstOrNull { it["k"] == k }?.get("n") } ?: "自定义"
    // 预设在前、自定义在后，末尾一个空位放「添加」；两个一行
    val tiles: List<PvTile?> = PROVS.map { PvTile(it.k, it.n, it.note, it.base, it.model, false) } +
        customs.map { c ->
            val k = c["k"] ?: ""
            val s = LlmStore.svcOf(k)
            PvTile(k, c["n"] ?: "", "", s?.get("base") ?: "", s?.get("model") ?: "", true)
        } + listOf(null)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        item {
            with(LlmPageItem(LlmStore.missing(snap).isEmpty(), providerName, reducedMotion, draft, cfgSnap, editOpen,
                canShowCollapsedStatus, testing, pulling, msg)) { Content() }
        }
        item {
            AnimatedVisibility(
                visible = editOpen.value,
                enter = expandVertically(animationSpec = tween(if (reducedMotion) 0 else 240, easing = KY_EASE_OUT)) + fadeIn(animationSpec = tween(160)),
                exit = shrinkVertically(animationSpec = tween(if (reducedMotion) 0 else 200, easing = KY_EASE_IN)) + fadeOut(animationSpec = tween(120)),
            ) {
                ModelEditItemContent {
                    settingsLlmSection()
                    tiles.chunked(2).forEach { LlmTileRow(it, draft, adding, newName, delArm, msg, customVer)() }
                    if (adding.value) AddCustomRow(draft, newName, customVer, adding, msg)
                    LlmPageContent(draft, msg, scope, pulling, good, testing, customVer, cfgSnap, advOpen)()
                }
            }
        }
    }
}
