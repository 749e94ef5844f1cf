// Stand-in for Kuikly Compose's text selection (com.tencent.kuikly.compose.text), played on
// androidx's text layout; not a selection engine. The Texts inside a SelectionContainer (this
// stand-in's material3.Text) report their layout here; createSelection selects the word under a
// point (px, in the container), getSelection hands back the selected text, and a tap in the
// container dismisses the selection.
package com.tencent.kuikly.compose.text

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

enum class TextSelectionType { WORD }

class SelectionContainerState {
    internal val texts = mutableListOf<SelectableText>()
    internal var coordinates: LayoutCoordinates? = null
    internal var onTextSelectionEnd: () -> Unit = {}
    internal var made = 0

    /** Top-left of the selected word in the container, px. */
    var selectionFrame by mutableStateOf(Offset.Zero)
        private set

    internal val hasSelection get() = texts.any { !it.range.collapsed }

    fun createSelection(x: Float, y: Float, type: TextSelectionType) {
        val box = coordinates ?: return
        for (t in texts) {
            val at = t.coordinates?.takeIf { it.isAttached } ?: continue
            val layout = t.layout ?: continue
            val p = at.localPositionOf(box, Offset(x, y))
            if (p.x < 0f || p.y < 0f || p.x > at.size.width || p.y > at.size.height) continue
            val word = layout.getWordBoundary(layout.getOffsetForPosition(p))
            if (word.collapsed) return
            clearSelection()
            t.range = word
            made++
            selectionFrame = box.localPositionOf(at, layout.getBoundingBox(word.start).topLeft)
            onTextSelectionEnd()
            return
        }
    }

    fun clearSelection() = texts.forEach { it.range = TextRange.Zero }

    fun getSelection(result: (List<String>) -> Unit) =
        result(texts.filter { !it.range.collapsed }.map { it.text.substring(it.range.start, it.range.end) })
}

@Composable
fun rememberSelectionContainerState(): SelectionContainerState = remember { SelectionContainerState() }

@Composable
fun SelectionContainer(
    state: SelectionContainerState,
    modifier: Modifier = Modifier,
    onTextSelectionEnd: () -> Unit = {},
    onAutoEdit: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    SideEffect { state.onTextSelectionEnd = onTextSelectionEnd }
    val dismiss by rememberUpdatedState(onDismissRequest)
    CompositionLocalProvider(LocalSelectionContainerState provides state) {
        Box(
            modifier.onGloballyPositioned { state.coordinates = it }.pointerInput(state) {
                // Watches without consuming: a tap (no move past the slop, no new selection before
                // the finger lifts) dismisses the selection shown when it began.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val had = state.hasSelection
                    val made = state.made
                    var moved = false
                    do {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
                    } while (change.pressed)
                    if (had && !moved && made == state.made) {
                        state.clearSelection()
                        dismiss()
                    }
                }
            },
            content = content,
        )
    }
}

internal class SelectableText(val text: String) {
    var layout: TextLayoutResult? = null
    var coordinates: LayoutCoordinates? = null
    var range by mutableStateOf(TextRange.Zero)
}

internal val LocalSelectionContainerState = staticCompositionLocalOf<SelectionContainerState?> { null }

/** Registers a Text composed inside a SelectionContainer; null outside one. */
@Composable
internal fun rememberSelectableText(text: String): SelectableText? {
    val state = LocalSelectionContainerState.current ?: return null
    val entry = remember(state, text) { SelectableText(text) }
    DisposableEffect(state, entry) {
        state.texts += entry
        onDispose { state.texts -= entry }
    }
    return entry
}

/** Records where [entry] is laid out and paints its selected range behind the glyphs. */
@Composable
internal fun Modifier.selectable(entry: SelectableText?): Modifier {
    if (entry == null) return this
    val color = LocalTextSelectionColors.current.backgroundColor
    return onGloballyPositioned { entry.coordinates = it }.drawBehind {
        val layout = entry.layout
        if (layout != null && !entry.range.collapsed) {
            drawPath(layout.getPathForRange(entry.range.start, entry.range.end), color)
        }
    }
}
