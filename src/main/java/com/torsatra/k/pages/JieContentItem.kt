/*
 * Renders one lazy-list card for a reading, stacked as a recap header, a height-capped body
 * showing the answer text with a scroll hint, and a footer with action buttons and a status line.
 * Each section writes its measured pixel height into a caller-owned MutableState (recapPx, bodyPx,
 * btnsPx) so the owner can size the surrounding layout. The body shows the model answer, or the
 * quick local reading when answer is empty. Invoke it from inside a LazyColumn item.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.heightIn
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.lazy.LazyListState
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 解卦主体卡片：LazyColumn 中的一项，内含解释区、正文区与按钮区。 */
internal class JieContentItem(
    private val cardMaxDp: Float,
    private val bodyCapDp: Float,
    private val recapPx: MutableState<Int>,
    private val ctx: Context,
    private val cast: Cast,
    private val answer: String,
    private val quick: String,
    private val bodyPx: MutableState<Int>,
    private val active: Boolean,
    private val lst: LazyListState,
    private val density: Float,
    private val btnsPx: MutableState<Int>,
    private val onNewCast: () -> Unit,
    private val scope: CoroutineScope,
    private val blocks: List<Block>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val shape = RoundedCornerShape(Skin.rCard)
        // The card is capped at cardMaxDp. Because clip comes before glassMaterial, the material
        // is drawn inside the rounded corners.
        val cardModifier = Modifier.fillMaxWidth().heightIn(max = cardMaxDp.dp)
        val clippedModifier = cardModifier.clip(shape)
        Column(modifier = clippedModifier.glassMaterial(shape), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // 解释区：记录其实际高度
            val recapModifier = Modifier.fillMaxWidth().onGloballyPositioned { p -> if (p.size.height > 0 && p.size.height != recapPx.value) recapPx.value = p.size.height }
            Box(modifier = recapModifier, contentAlignment = Alignment.TopStart) {
                // Copies the cleaned text of whatever the body shows. The safe call skips copying
                // when no copy hook is set, and the notice appears either way.
                Recap(ctx, cast) { Platform.copy?.invoke(copyCleanText(ctx, cast, answer.ifEmpty { quick })); Session.say("已复制") }
            }
            val bodyCapModifier = Modifier.fillMaxWidth().heightIn(max = bodyCapDp.dp)
            // The body is capped at bodyCapDp. The height is written only when it is positive and
            // has changed, so a zero-size pass never overwrites a known height and equal values
            // cause no extra recomposition.
            val bodyModifier = bodyCapModifier.onGloballyPositioned { p -> if (p.size.height > 0 && p.size.height != bodyPx.value) bodyPx.value = p.size.height }
            Box(modifier = bodyModifier, contentAlignment = Alignment.TopStart) {
                // The list bundles the values whose change SelectableCardText is given: the shown
                // text, the active flag, and whether the records or settings panels are open.
                SelectableCardText(listOf(answer.ifEmpty { quick }, active, Session.recordsOpen, Session.settingsOpen)) { JieSelectableCardText(lst, answer, quick)(this) }
                // ScrollHint reads bodyPx as last measured, so on the first frame it sees the
                // earlier or initial value.
                ScrollHint(lst, bodyPx.value, density, Modifier.align(Alignment.TopEnd))
            }
            val buttonsModifier = Modifier.fillMaxWidth().onGloballyPositioned { p -> if (p.size.height > 0 && p.size.height != btnsPx.value) btnsPx.value = p.size.height }
            Column(modifier = buttonsModifier.padding(horizontal = 18.dp).padding(top = 10.dp, bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The ask action runs askNow in the supplied scope instead of on the click itself.
                SideButtons(onNewCast, { scope.launch { askNow(ctx, blocks) } })
                Spacer(Modifier.height(8.dp))
                // A non-empty error replaces the status line and is drawn in the accent colour.
                if (Session.askErr.isNotEmpty()) Text(Session.askErr, Modifier, 11.5f, KY_ACCENT, 500, false, 0f, 20f, Int.MAX_VALUE, null)
                else {
                    // An empty answer means the local reading is shown. Otherwise askStat is used,
                    // or, when it is empty, "模型 " followed by the model label.
                    val s = if (answer.isEmpty()) "本机速断 · 未用模型" else (Session.askStat.ifEmpty { "模型 ${Session.askModelLabel}" })
                    Text(s, Modifier, 11.5f, KY_DIM2, 400, false, 0f, 21f, Int.MAX_VALUE, null)
                }
            }
        }
    }
}
