/*
 * Renders one entry of an FAQ accordion inside a lazy list: the question at idx with an arrow,
 * plus its answer only while that entry is open. openQ is shared by all entries and holds the open
 * question's text or null, so opening one entry closes whichever was open before. A thin divider
 * follows each entry.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/** The list block rendered once per FAQ item — expand/collapse via openQ. */
@Composable
internal fun LazyItemScope.FaqItemContent(
    items: List<FaqItem>,
    openQ: MutableState<String?>,
    idx: Int,
) {
    // idx must be a valid index into items.
    val item = items[idx]
    // Openness is matched by question text, so two items with identical q open and close together.
    val open = openQ.value == item.q
    // The tap lambda is remembered by open and item, so it is rebuilt whenever either changes and
    // never uses a stale open value.
    Column(
        Modifier.fillMaxWidth().tapNoIndication(remember(open, item) {
            {
                // Tapping the open entry clears openQ to collapse it; tapping a closed one stores
                // its q, which collapses the other entry.
                if (open) {
                    openQ.value = null
                } else {
                    openQ.value = item.q
                }
            }
        }).padding(vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.q,
                modifier = Modifier.weight(1f),
                fontSize = 13f,
                fontWeight = if (open) 600 else 500,
                lineHeight = 21f,
            )
            Text(if (open) "▾" else "▸", fontSize = 12f, color = KY_DIM2, lineHeight = 20f)
        }
        // The spacer and answer are composed only while open.
        if (open) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = item.a,
                fontSize = 11.5f,
                color = KY_DIM2,
                lineHeight = 21f,
            )
        }
    }
    // The divider sits outside the tappable Column, so taps on it do nothing.
    Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
}
