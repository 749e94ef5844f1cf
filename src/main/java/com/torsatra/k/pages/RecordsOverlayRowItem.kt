/*
 * Lazy-list item that renders one record row, wiring a tap to open that record's detail and the
 * menu gesture to store the menu's id, position and dots flag in shared state.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

internal class RecordsOverlayRowItem(private val r: Map<String, String>, private val id: String, private val detailId: MutableState<String>, private val menuId: MutableState<String>, private val menuX: MutableState<Float>, private val menuY: MutableState<Float>, private val menuDots: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val onDetail: () -> Unit = remember(id) {
          { detailId.value = id }
        }
        // Keyed on id so the callback is rebuilt when the id changes; haptic feedback is requested
        // only when the platform supplies a handler.
        val onMenu: (Float, Float, Boolean) -> Unit = remember(id) {
          { x, y, dots ->
            Platform.haptic?.invoke(2)
            menuId.value = id
            menuX.value = x
            menuY.value = y
            menuDots.value = dots
          }
        }
        RecRow(r, onDetail, onMenu)
    }
}
