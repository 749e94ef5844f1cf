/*
 * Lazy-list item that renders one day's header by passing its stored day string to DayHeader.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

internal class RecordsOverlayDayItem(private val day: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DayHeader(day)
    }
}
