/*
 * Builds several settings pages as Kuikly Compose screens: a skin chooser, a data page, and about,
 * FAQ and note pages. It also holds the controls those pages share: a draggable glass switch, a
 * three-stop fog slider, a fog freeze row and rows for data actions. Each page is a LazyColumn
 * padded 16dp horizontally and 12dp vertically that wraps content built by helpers. Shared
 * settings are read from the global Skin and RecStore objects during composition, and the controls
 * write changes back through Skin calls. The drag controls keep a live float position apart from
 * the committed value, and after release they glide back to it with tween animations.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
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
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.semantics.Role
import com.tencent.kuikly.compose.ui.semantics.clearAndSetSemantics
import com.tencent.kuikly.compose.ui.semantics.onClick
import com.tencent.kuikly.compose.ui.semantics.role
import com.tencent.kuikly.compose.ui.semantics.selected
import com.tencent.kuikly.compose.ui.semantics.semantics
import com.tencent.kuikly.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.unit.sp
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.gestures.detectHorizontalDragGestures
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.launch
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.clickable
import com.tencent.kuikly.compose.ui.geometry.CornerRadius
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.geometry.Size
import com.tencent.kuikly.compose.ui.graphics.drawscope.Stroke
import com.tencent.kuikly.compose.ui.layout.onSizeChanged
import kotlin.math.round
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.ui.graphics.drawscope.DrawScope
import com.tencent.kuikly.compose.foundation.selection.toggleable

// Settings — Skin page + shared helpers.

// -- Skin ----------------------------------------------
@Composable fun SkinPage() {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The page is one lazy item. Its content comes from calling invoke with
        // SettingsTextItemContent as the receiver.
        item { with(SettingsTextItemContent) { invoke() } }
    }
}
@Composable internal fun SkinTile(d: SkinDef) {
    // Selection is decided by comparing keys, so the check badge and the selected semantics follow
    // Skin.cur and not the object's identity.
    val cur = d.key == Skin.cur
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(veil(0.42f))
        .semantics(mergeDescendants = true) {
            this.role = Role.RadioButton
            this.selected = cur                     // TalkBack announces selected / not selected
            onClick { Skin.apply(d.key); true }     // whole card is one tap (TalkBack double-tap)
        }
        .tapNoIndication { Skin.apply(d.key) }) {
        // mini splash preview: background, accent ticker and surface card
        Box(Modifier.fillMaxWidth().height(59.dp).background(d.bg)) {
            // The preview is drawn only from the skin's colour fields, layered as background,
            // accent bar, then a small surface card holding an ink bar and a rule.
            Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 9.dp)) {
                Box(Modifier.width(23.dp).height(2.dp).background(d.accent))    // accent ticker
                Spacer(Modifier.height(7.dp))
                Column(Modifier.width(54.dp).height(31.dp).clip(RoundedCornerShape(5.dp))   // surface + ink + rule
                        .background(d.surface).border(0.5.dp, d.line2, RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 6.dp)) {
                    Box(Modifier.width(14.dp).height(2.dp).background(d.ink))
                    Spacer(Modifier.height(5.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(d.line2))
                }
            }
            // splash thumbnail at the right edge
            Image(painter = rememberAsyncImagePainter("assets://splash-orbit/${d.key}/north.png"),
                  contentDescription = null,
                  modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp).size(61.dp, 48.dp))
        }
        // name + tag + check
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all width left after the 19dp badge, which keeps the
            // badge at the right edge.
            Column(Modifier.weight(1f)) {
                Text(d.name, fontSize = 13f, fontWeight = 600, lineHeight = 19f)
                Text(d.tag, fontSize = 10.5f, lineHeight = 15f, color = KY_DIM2)
            }
            // The badge is composed only for the current skin, so other tiles leave no empty space
            // at that spot.
            if (cur) Box(Modifier.size(19.dp).clip(RoundedCornerShape(10.dp))
                        .background(KY_ACCENT_BG).clearAndSetSemantics {},   // hidden from TalkBack; the card carries the selection state
                    contentAlignment = Alignment.Center) {
                Text("✓", fontSize = 12f, fontWeight = 700, color = KY_ACCENT, lineHeight = 16f)
            }
        }
    }
}

@Composable
fun DataPage() {
    // These messages start empty and are passed as MutableState, so DataPageItem can write them
    // and this page recomposes.
    val exportMsg = remember { mutableStateOf("") }
    val importMsg = remember { mutableStateOf("") }
    // 变动后重新读取案例数与规则数。
    val ruleVer = remember { mutableStateOf(0) }
    // Both counts are re-read only when a remember key changes. The keys are ruleVer, which
    // DataPageItem receives and can bump, and the matching RecStore revision.
    val caseCount = remember(ruleVer.value, RecStore.caseRevision) { RecStore.load().size }
    val ruleN = remember(ruleVer.value, RecStore.ruleRevision) { RecStore.loadRules().size }
    // 规则确认状态：进入 ARMED 后 4 秒自动撤销；没有规则时立即撤销。
    val rulesArmed = remember { mutableStateOf(false) }
    // The effect is keyed on the armed flag and on whether rules exist. Arming with rules present
    // waits 4000 ms and then disarms. If the rule count drops to 0 during that wait, the key
    // change cancels the delay and the restarted effect disarms at once. For example, armed at 0 s
    // with 3 rules, the flag clears at 4 s.
    LaunchedEffect(rulesArmed.value, ruleN > 0) {
        if (rulesArmed.value) {
            if (ruleN > 0) delay(4000L)
            rulesArmed.value = false
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp, 12.dp)) {
        item {
            DataPageItem(caseCount, ruleN, exportMsg, ruleVer, importMsg, rulesArmed)
        }
    }
}

/** 导出：有 saveFileAs 时交给它处理；否则退回 saveFile 直写，
 *  结果（没有 saveFile 时为 null）交给 done。 */
internal fun exportAsk(name: String, body: String, done: (String?) -> Unit) {
    val sa = Platform.saveFileAs
    // In the fallback branch done always runs before exportAsk returns, and it receives null when
    // saveFile is absent. With saveFileAs, calling done is left to that function.
    if (sa != null) sa(name, body, done) else done(Platform.saveFile?.invoke(name, body))
}

/**
 * 数据操作行：左侧标题与说明，右侧操作按钮，底部分隔线
 */
@Composable
internal fun DataActionRow(label: String, desc: String, btnLabel: String, btnEnabled: Boolean, onTap: () -> Unit) {
    // The label column takes weight 1 and the button has a fixed 76dp width, so buttons line up
    // across stacked rows.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, fontSize = 13.5f, fontWeight = 500, lineHeight = 22f)
            Text(desc, fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
        }
        Spacer(Modifier.width(8.dp))
        SetBtn(btnLabel, false, btnEnabled, true, true, Modifier.width(76.dp), true, onTap)
    }
    // The divider is emitted after the Row as a sibling, so it lands beneath the row only when the
    // caller places this inside a vertical container.
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}

// ------------------------------------------------------------------
//  关于页面
// ------------------------------------------------------------------
@Composable
fun AboutPage() {
    // The state lives here rather than in the item, so it survives the lazy item leaving and
    // re-entering composition.
    val scope = rememberCoroutineScope()
    val isChecking = remember { mutableStateOf(false) }
    val checkMessage = remember { mutableStateOf("") }
    val updateItem = remember { mutableStateOf<UpdItem?>(null) }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        item {
            // AboutPageContent returns a lambda, which is then called with the LazyItemScope as
            // its argument.
            AboutPageContent(
                scope = scope,
                busy = isChecking,
                ready = updateItem,
                msg = checkMessage
            )(this)
        }
    }
}

@Composable
fun FaqPage() {
    // Question of the FAQ entry that is currently expanded, null when none is.
    val expandedQuestion = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        item {
            Text(text = "常见问题", fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.size(8.dp))
            Text(text = "这里整理用户最常问到的问题。", fontSize = 14.sp)
            Spacer(modifier = Modifier.size(12.dp))
        }
        // The prebuilt settingsTextSecTitles lambda is passed directly as the item content.
        item(content = settingsTextSecTitles)
        // Items are built by index. Each entry receives the whole list and the shared expanded
        // state, and finds its own entry by idx.
        items(FAQ_ITEMS.size) { idx ->
            FaqItemContent(FAQ_ITEMS, expandedQuestion, idx)
        }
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
        // The disclaimer is a prebuilt composable lambda used directly as the item content.
        item(content = settingsTextDisclaimer)
    }
}

/**
 * The 48dp box gives a larger touch target than the 44x26dp switch it wraps. A tap anywhere in the
 * box flips the value through pointerInput, and the semantic onClick label names the action that
 * the next tap would perform.
 */
@Composable
internal fun RecallNotificationSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Latest values, read by the long-lived semantics and pointer input lambdas.
    val current by rememberUpdatedState(checked)
    // pointerInput(Unit) never restarts and the semantics block can outlive a recomposition, so
    // both read through these updated states. Otherwise they would keep toggling from the first
    // checked value they captured.
    val change by rememberUpdatedState(onCheckedChange)
    Box(
        modifier = Modifier.size(48.dp, 48.dp).semantics {
            role = Role.Switch
            onClick(
                label = if (current) {
                    "关闭回观系统通知"
                } else {
                    "开启回观系统通知"
                },
            ) {
                change(!current)
                true
            }
        }.pointerInput(Unit) {
            detectTapGestures {
                change(!current)
            }
        },
        contentAlignment = Alignment.CenterEnd,
    ) {
        // confirmExternally is true here, so after a drag past halfway the switch animates to
        // whatever checked holds once the callback has run, instead of staying where the finger
        // left it.
        GlassSwitch(checked, true, onCheckedChange)
    }
}

@Composable
fun GlassSwitch(
    checked: Boolean,
    confirmExternally: Boolean = false,
    onChange: (Boolean) -> Unit
) {
    val trackW = 44.dp
    val trackH = 26.dp
    val thumbD = 20.dp
    val pad = 3.dp
    // Travel is the distance the thumb moves: 44 - 20 - 2×3 = 18dp.
    val travelDp = trackW - thumbD - pad * 2
    val cap = RoundedCornerShape(999.dp)
    // fill runs from 0 (off) to 1 (on). It sets both the thumb offset and the accent tint alpha,
    // which goes from 0 up to 0.58.
    val fill = remember { Animatable(if (checked) 1f else 0f) }
    var dragging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val liftScale by animateFloatAsState(
        targetValue = if (dragging) 1f else 0f,
        animationSpec = tween(120, easing = KY_EASE_OUT)
    )

    // A checked value coming from outside animates the thumb, unless a drag is in progress or fill
    // is already heading to that end.
    LaunchedEffect(checked) {
        val target = if (checked) 1f else 0f
        if (!dragging && fill.targetValue != target) {
            fill.animateTo(target, tween(200, easing = KY_EASE_OUT))
        }
    }

    val checkedState by rememberUpdatedState(checked)
    val onChangeState by rememberUpdatedState(onChange)
    val confirmExternallyState by rememberUpdatedState(confirmExternally)

    Box(
        Modifier
            .size(trackW, trackH)
            .clip(cap)
            .glassMaterial(
                shape = cap,
                pressed = if (dragging) 1f else 0f,
                control = true
            )
            .background(KY_ACCENT.copy(alpha = fill.value * 0.58f))
            .pointerInput(Unit) {
                // Travel is clamped to at least 1px, so the drag division never divides by zero.
                // With 18dp at density 1, an 18px drag moves fill by the full range 0 to 1.
                val travelPx = travelDp.toPx().coerceAtLeast(1f)
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        dragging = false
                        val target = fill.value >= 0.5f
                        if (target != checkedState) {
                            // The change is reported only when the release lands on the other half
                            // (fill ≥ 0.5 means on).
                            onChangeState(target)
                            if (confirmExternallyState) {
                                // The coroutine reads checkedState when it runs, so a parent that
                                // keeps the old value sees the thumb glide back to the old side.
                                // The !dragging check skips the animation if a new drag has
                                // already started.
                                scope.launch {
                                    if (!dragging) {
                                        fill.animateTo(if (checkedState) 1f else 0f, tween(200, easing = KY_EASE_OUT))
                                    }
                                }
                            }
                        } else {
                            // A release on the same side only glides the thumb back to the end it
                            // came from, and onChange is not called.
                            scope.launch { fill.animateTo(if (target) 1f else 0f, tween(200, easing = KY_EASE_OUT)) }
                        }
                    },
                    onDragCancel = {
                        dragging = false
                        scope.launch { fill.animateTo(if (checkedState) 1f else 0f, tween(200, easing = KY_EASE_OUT)) }
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        val next = (fill.value + dragAmount / travelPx).coerceIn(0f, 1f)
                        scope.launch { fill.snapTo(next) }
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .offset(x = pad + travelDp * fill.value)
                .size(thumbD)
                .graphicsLayer {
                    // While dragging, the thumb grows by up to 6% in each direction, following the
                    // 120 ms liftScale animation.
                    scaleX = 1f + liftScale * 0.06f
                    scaleY = 1f + liftScale * 0.06f
                }
                .clip(cap)
                .background(if (Skin.dark) Color(0.93f, 0.93f, 0.94f) else Color.White)
                .border(1.dp, (if (Skin.dark) Color.White else Skin.def.ink).copy(alpha = if (Skin.dark) 0.22f else 0.12f), cap)
        )
    }
}

/**
 * One stop spans a third of the track width. On a 300px track, a 100px drag moves the thumb by one
 * stop.
 */
private const val DRAG_SENSITIVITY = 3f

@Composable
internal fun FogLevelControl() {
    // Levels are integer stops 0..2. The thumb is drawn from dragPosition during a drag and from
    // fogAnim otherwise, and settleCount forces the glide effect to run again.
    val fogLevel = Skin.fogLevel
    // The selected stop slides as a continuous float so a click (or drag release)
    // glides the thumb to its target instead of snapping.
    val fogAnim = remember { Animatable(fogLevel.toFloat()) }
    // True while the thumb tracks a live drag.
    val isDragging = remember { mutableStateOf(false) }
    // Render-only finger position. null once the thumb is following fogAnim.
    val dragPosition = remember { mutableStateOf<Float?>(null) }
    // Bumped on every settle so the glide effect below re-runs even when the level stays the same.
    val settleCount = remember { mutableStateOf(0) }

    // Commits a stop and restarts the glide towards it.
    fun settle(target: Int) {
        // The level is committed first and the counter bumped second. The bump reruns the glide
        // effect even when Skin's level does not change.
        Skin.updateFogLevel(target)
        settleCount.value = settleCount.value + 1
    }

    // 0 at rest, 1 while a drag is held; drives the thumb's highlight.
    val press = animateFloatAsState(
        if (isDragging.value) 1f else 0f,
        tween(if (isDragging.value) 100 else 420, easing = KY_EASE_OUT),
    )
    // The latest model level, for the drag handlers — they read it lazily,
    // after a recompose, so a stale capture would snap back to the old level.
    val level = rememberUpdatedState(fogLevel)
    // Track width in pixels, used to scale drag distance to stops.
    val widthPx = remember { mutableStateOf(0f) }

    // onSizeChanged records the track width, and drag steps are scaled by it. Drags are ignored
    // until a width above 0 has been measured.
    val dragModifier = Modifier
        .fillMaxWidth()
        .height(42.dp)
        .onSizeChanged { widthPx.value = it.width.toFloat() }
        .pointerInput(Unit) {
            // Drag start keeps an existing dragPosition, or else seeds it from fogAnim, so a drag
            // begun mid-glide continues from where the thumb is. Drag end rounds to the nearest
            // stop using kotlin.math.round, which rounds halves to even: 1.4 gives 1, 1.5 gives 2
            // and 0.5 gives 0. Cancel settles on the current level.
            detectHorizontalDragGestures(
                onDragStart = {
                    // 记录起始位置
                    dragPosition.value = dragPosition.value ?: fogAnim.value
                    isDragging.value = true
                },
                onDragEnd = {
                    isDragging.value = false
                    settle(round(dragPosition.value ?: fogAnim.value).toInt().coerceIn(0, 2))
                },
                onDragCancel = {
                    isDragging.value = false
                    settle(level.value)
                },
                onHorizontalDrag = { _, dragAmount ->
                    if (widthPx.value > 0f) {
                        // 根据拖动量调整位置
                        val newPos = ((dragPosition.value ?: fogAnim.value) + dragAmount / (widthPx.value / DRAG_SENSITIVITY)).coerceIn(0f, 2f)
                        // The position is clamped to 0..2, so the thumb can never be drawn outside
                        // the track.
                        dragPosition.value = newPos
                    }
                }
            )
        }

    // Keyed on isDragging so releasing a drag restarts this glide, and on settleCount so a settle
    // on the already-selected level still glides the thumb back to it.
    LaunchedEffect(fogLevel, settleCount.value, isDragging.value) {
        // The effect does nothing while a drag is held. After release it first snaps fogAnim to
        // the finger position, so the glide starts from where the thumb was drawn.
        if (isDragging.value) return@LaunchedEffect
        val dragTarget = dragPosition.value
        if (dragTarget != null) {
            fogAnim.snapTo(dragTarget)
            // snapTo suspends, so the state is checked again afterwards. If a new drag began or
            // the position moved in the meantime, dragPosition is left for that newer gesture.
            if (isDragging.value || dragPosition.value != dragTarget) return@LaunchedEffect
            dragPosition.value = null
        }
        // This runs after every settle, level change or drag release, taking 360 ms from the
        // current float to the committed stop.
        fogAnim.animateTo(fogLevel.toFloat(), tween(360, easing = KY_EASE_OUT))
    }

    // Finger position while dragging, otherwise the animated level.
    val thumbPos = dragPosition.value ?: fogAnim.value

    // 预计算主题色值。
    val surfaceTint = Skin.def.surface.copy(if (Skin.dark) 0.52f else 0.42f)
    val inkSeg = Skin.def.ink.copy(if (Skin.dark) 0.15f else 0.11f)
    // Pressing raises the thumb fill alpha by 0.05. In the dark skin it goes from 0.25 to 0.30,
    // and in the light skin from 0.13 to 0.18.
    val accentSelA = if (Skin.dark) 0.25f + 0.05f * press.value else 0.13f + 0.05f * press.value
    val accentSelB = KY_ACCENT.copy(accentSelA)
    val accentSelC = KY_ACCENT.copy(if (Skin.dark) 0.40f else 0.25f)
    val selInk = if (Skin.dark) KY_INK else KY_ACCENT

    // The list index is the fog level, so index 0 is level 0.
    val tierLabels = listOf("静态雾景", "轻柔流动", "实时流雾")

    Box(
        modifier = dragModifier,
    ) {
        // The canvas draws the track capsule, then dividers at one third and two thirds of the
        // width, then the thumb at thumbPos × stopWidth.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val radius = size.height / 2f
            drawRoundRect(color = surfaceTint, cornerRadius = CornerRadius(radius, radius))
            val stopWidth = size.width / 3f
            for (stop in 1..2) {
                val x = stopWidth * stop
                drawLine(inkSeg, Offset(x, size.height * 0.3f), Offset(x, size.height * 0.7f), strokeWidth = 1f)
            }
            // The thumb grows slightly while pressed.
            val inset = 4f - 2f * press.value
            val thumbTopLeft = Offset(thumbPos * stopWidth + inset, inset)
            val thumbSize = Size(stopWidth - inset * 2f, size.height - inset * 2f)
            val thumbRadius = CornerRadius(thumbSize.height / 2f, thumbSize.height / 2f)
            drawRoundRect(accentSelB, thumbTopLeft, thumbSize, thumbRadius)
            drawRoundRect(accentSelC, thumbTopLeft, thumbSize, thumbRadius, style = Stroke(width = 1f))
        }
        Row(modifier = Modifier.fillMaxSize()) {
            // Three weight-1 cells line up with the canvas thirds, and tapping a cell settles on
            // that cell's index.
            tierLabels.forEachIndexed { index, label ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clickable { settle(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val weight = if (fogLevel == index) 600 else 400
                        Text(
                            label,
                            fontSize = 12f,
                            color = if (fogLevel == index) selInk else KY_DIM2,
                            fontWeight = weight,
                            lineHeight = 20f,
                        )
                    }
                }
            }
        }
    }
}

private fun isToggled(state: MutableState<Boolean>) = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFloat(state: MutableState<Float>): Float? = state.value

private fun setLevel(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLevel(state: MutableState<Int>) = state.value

private fun readRatio(state: MutableState<Float>) = state.value

private fun setRatio(state: MutableState<Float>, value: Float) { state.value = value }

private fun fogProgress(tracking: State<Float>) = tracking.value

private fun onLevelPicked(level: Int, state: MutableState<Int>) { settleLevel(state, level) }

/**
 * This mirrors settle: it writes the level to Skin, then increments the counter state so that
 * anything keyed on it runs again.
 */
private fun settleLevel(state: MutableState<Int>, value: Int) {
    Skin.updateFogLevel(value)
    setLevel(state, readLevel(state) + 1)
}

// Draws the three-lane track, then the pill marking the selected level, shrunk by the current progress.
private fun drawFogLevelBar(
    fill: Color,
    border: Color,
    level: Float,
    accentFill: Color,
    accentBorder: Color,
    tracking: State<Float>,
    scope: DrawScope,
) {
    val width = scope.size.width
    val height = scope.size.height
    // A zero-size scope draws nothing. This also keeps the lane and margin arithmetic from
    // producing negative sizes.
    if (width <= 0f || height <= 0f) return
    val borderWidth = scope.run { 0.85f.dp.toPx() }
    drawPill(scope, borderWidth, 0f, 0f, width, height, fill, border)

    val lane = width / 3f
    // The margin is the smallest of 3.5dp, a quarter of a lane and a quarter of the height, so
    // thin bars still leave the thumb room.
    val margin = minOf(scope.run { 3.5f.dp.toPx() }, lane * 0.25f, height * 0.25f)
    // At progress 1 the pill shrinks by 2.5% in width and 6% in height.
    val toggleWidth = (lane - margin * 2f) * (1f - fogProgress(tracking) * 0.025f)
    val toggleHeight = (height - margin * 2f) * (1f - fogProgress(tracking) * 0.06f)
    // The pill is centred in its lane. With width 300, lane 100 and level 2, the centre is 250.
    val center = lane * (level.coerceIn(0f, 2f) + 0.5f)
    // Clamping keeps the pill inside the margins. With height 42 and margin 3.5, the pill is 93
    // wide, so left is 203.5, which equals the upper bound 300 - 3.5 - 93.
    val left = (center - toggleWidth * 0.5f).coerceIn(margin, width - margin - toggleWidth)
    val top = (height - toggleHeight) * 0.5f
    drawPill(scope, borderWidth, left, top, toggleWidth, toggleHeight, accentFill, accentBorder)
}

// Filled rounded pill with a stroked border inset by half the stroke width.
private fun drawPill(
    scope: DrawScope,
    borderWidth: Float,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    fill: Color,
    border: Color,
) {
    if (width <= 0f || height <= 0f) return
    // A radius of half the shorter side turns any rectangle into a full capsule.
    val radius = minOf(width, height) * 0.5f
    scope.drawRoundRect(
        color = fill,
        topLeft = Offset(left, top),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius),
    )
    // The stroke is capped at half the radius. For example, a pill 4px tall has radius 2, so the
    // stroke is at most 1px even when borderWidth is larger.
    val stroke = minOf(borderWidth, radius * 0.5f)
    val half = stroke * 0.5f
    scope.drawRoundRect(
        color = border,
        topLeft = Offset(left + half, top + half),
        size = Size(width - stroke, height - stroke),
        cornerRadius = CornerRadius(radius - half),
        style = Stroke(width = stroke),
    )
}

@Composable
internal fun FogFreezeControl() {
    val level = Skin.fogLevel
    // The frozen state is stored per fog level, so switching levels can change what this row
    // shows.
    val frozen = Skin.isFogFrozen(level)
    // The row's toggleable and the switch both go through the same guard. Each reads the live
    // level and toggles only when the requested state differs, so a request that matches the
    // current state does nothing.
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
            // The description has three cases: frozen, level 2 when realtime fog is available, and
            // every other unfrozen case.
            Text(
                if (frozen) "已停在当前画面，关闭后继续流动。"
                else if (level == 2 && realtimeFogAvailable()) "开启后定格当前雾景，停止持续生成。"
                else "开启后停在此刻，减少持续动画开销。",
                fontSize = 11f,
                color = KY_DIM2,
                lineHeight = 18f,
            )
        }
        // Without confirmExternally, a drag that is not accepted leaves the thumb where it was
        // released until checked changes.
        GlassSwitch(frozen) { checked ->
            if (checked != Skin.isFogFrozen(Skin.fogLevel)) Skin.toggleFogFrozen(Skin.fogLevel)
        }
    }
}

// One settings data row (two texts, an optional hint and a button), followed by a divider line.
@Composable
internal fun SetDataRow(
    title: String,
    desc: String,
    count: String,
    canExport: Boolean,
    onExport: () -> Unit,
    buttonLabel: String = "导出",
) {
    // The count is shown exactly as given. An empty string hides it, and canExport is forwarded as
    // the button's enabled flag.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the title column all width left after the count, so the count sits at
            // the right edge and long titles wrap instead of pushing it out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontSize = 13.5f, fontWeight = 500, lineHeight = 22f)
                Text(desc, fontSize = 11f, color = KY_DIM2, lineHeight = 18f)
            }
            // An empty count also drops the 8dp spacer, so no stray gap is left at the right.
            if (count.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(count, fontSize = 11.5f, color = KY_DIM2, lineHeight = 20f)
            }
        }
        // An 8dp gap separates the title block from the button row below it.
        Spacer(Modifier.height(8.dp))
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Disabled while there is nothing to export.
            SetBtn(buttonLabel, enabled = canExport, onClick = onExport)
        }
    }
    // The full-width divider sits outside the padded column, like the one in DataActionRow.
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}
