/*
 * Wraps a card's content in a selection container where a long press selects a word, and shows a
 * copy/cancel bar at the card's top end once a selection is made. The bar's Y follows the
 * selection frame, held within the card's measured top and bottom and with room left for the bar's
 * own height. Each card registers itself with CardSelection under its own token, passing a
 * callback that clears it. Every exit path, whether copy, cancel, a key change, leaving
 * composition or the owner's callback, goes through clearByCard.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.text.SelectionContainer
import com.tencent.kuikly.compose.text.SelectionContainerState
import com.tencent.kuikly.compose.text.TextSelectionType
import com.tencent.kuikly.compose.text.rememberSelectionContainerState
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.layout.boundsInRoot
import com.tencent.kuikly.compose.ui.layout.onGloballyPositioned
import com.tencent.kuikly.compose.ui.platform.LocalDensity
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * 单张卡片的文字选择：
 *  1) 长按按单词创建选区（由 [SelectionContainer] 承载）
 *  2) 选中后在卡片右上方显示「复制 / 取消」控制条
 *
 * 选中时通过 [CardSelection] 登记本卡为全局 owner，清除时注销。
 * [key] 变化或卡片离开组合时清除选区。
 */
@Composable
fun SelectableCardText(
    key: Any?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One state is shared by the long-press handler, bar placement, copying and clearing, so all
    // of them see the same selection.
    val selectionState = rememberSelectionContainerState()
    // The token is stable across recompositions, so begin and end calls to CardSelection match
    // this card instance.
    val token = remember { Any() }
    // This is pixels per dp, used to turn pixel positions into dp offsets.
    val density = LocalDensity.current.density

    // 本卡是否处于"已选中"显示态（驱动控制条显隐的开关）
    val selectedState = remember { mutableStateOf(false) }
    // 卡片上下边在 root 坐标系中的 Y（相对 box 坐标）
    val cardTopState = remember { mutableStateOf(0f) }
    val cardBotState = remember { mutableStateOf(0f) }
    // 控制条高度（px），用于决定贴底 clamp 范围
    val ctrlHState = remember { mutableStateOf(44f * density) }

    // This also runs on first composition, and clears any leftover selection whenever the card is
    // given a different key.
    LaunchedEffect(key) {
        clearByCard(selectionState, token, selectedState)
    }
    // The Unit key keeps this effect for the card's whole stay in composition, so ownership is
    // dropped only when the card leaves.
    DisposableEffect(Unit) {
        onDispose { clearByCard(selectionState, token, selectedState) }
    }

    Box(
        modifier.onGloballyPositioned { coords ->
            val r = coords.boundsInRoot()
            // rt is the box origin in root coordinates. Subtracting it turns root bounds into
            // box-local Y. For example, origin at root −50 and bounds top 0 give cardTop 50.
            val rt = coords.localToRoot(Offset.Zero)
            cardTopState.value = (r.top - rt.y).coerceAtLeast(0f)
            // Bottom is never above top, so a card with no height in bounds gives bot == top and
            // the bar stays hidden.
            cardBotState.value = (r.bottom - rt.y).coerceAtLeast(cardTopState.value)
        },
    ) {
        SelectionContainer(
            state = selectionState,
            modifier = Modifier.pointerInput(selectionState) {
                // The long-press offset is local to the container and becomes the anchor of a word
                // selection.
                detectTapGestures(
                    onLongPress = { offset ->
                        selectionState.createSelection(
                            offset.x,
                            offset.y,
                            TextSelectionType.WORD,
                        )
                    },
                )
            },
            onTextSelectionEnd = {
                // 标记本卡进入选中态，并登记为全局 owner
                CardSelection.begin(token) { clearByCard(selectionState, token, selectedState) }
                selectedState.value = true
            },
            onAutoEdit = {
                CardSelection.begin(token) { clearByCard(selectionState, token, selectedState) }
                selectedState.value = true
            },
            onDismissRequest = {
                selectedState.value = false
                CardSelection.end(token)
            },
            content = content,
        )

        // —— 控制条 ——
        // 可见性：本卡处于选中态且卡片高度有效
        // 位置：跟随选区 Y，限制在卡片上下边之间
        if (selectedState.value) {
            val bot = cardBotState.value
            val top = cardTopState.value
            // The bar shows only while some height of the card is within bounds.
            if (bot > top) {
                // This is the lowest top the bar can take and still fit. If the card is shorter
                // than the bar, it falls back to top. With top 0, bot 300 and ctrlH 132, safeBot
                // is 168, so a selection at Y 250 is drawn at 168.
                val safeBot = (bot - ctrlHState.value).coerceAtLeast(top)
                // 把选区 Y 限制在卡片范围内，并为控制条留出高度
                val finalY = selectionState.selectionFrame.y.coerceIn(top, safeBot)
                // Pixels become dp here: 168 / 3 = 56 dp.
                val yDp = (finalY / density).dp
                // The measured height goes into ctrlHState, so the next layout clamps with the
                // real size.
                Row(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 0.dp, y = yDp)
                        .onGloballyPositioned { ctrlHState.value = it.size.height.toFloat() }
                        .background(
                            Skin.def.surface.copy(alpha = 1f),
                            RoundedCornerShape(8.dp),
                        )
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "复制",
                        modifier = Modifier.tapNoIndication {
                            // The selection arrives through a callback as pieces joined by
                            // newlines. An empty result copies nothing, but the selection is still
                            // cleared.
                            selectionState.getSelection { out ->
                                val txt = out.joinToString("\n")
                                if (txt.isNotEmpty()) {
                                    Platform.copy?.invoke(txt)
                                    Session.say("已复制")
                                }
                                // 关闭：清除选区与选中态
                                clearByCard(selectionState, token, selectedState)
                            }
                        }.padding(8.dp),
                        fontSize = 12f,
                        color = KY_INK,
                    )
                    Text(
                        "取消",
                        modifier = Modifier.tapNoIndication {
                            clearByCard(selectionState, token, selectedState)
                        }.padding(8.dp),
                        fontSize = 12f,
                        color = KY_DIM,
                    )
                }
            }
        }
    }
}

/** 清除选区 + 本卡选中标记 + 全局 owner */
private fun clearByCard(
    selectionState: SelectionContainerState,
    token: Any,
    selectedState: MutableState<Boolean>,
) {
    // This order removes the highlight first, then hides the bar, then gives up global ownership.
    selectionState.clearSelection()
    selectedState.value = false
    CardSelection.end(token)
}
