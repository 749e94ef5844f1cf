/*
 * Shows an answer as a lazily scrolled column of document blocks, using a LazyListState that the
 * caller owns, and ends the column with a spacer.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.BoxScope
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.foundation.lazy.LazyListState
import com.tencent.kuikly.compose.foundation.lazy.items
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

internal class JieSelectableCardText(
    val lst: LazyListState,
    val answer: String,
    val quick: String,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        LazyColumn(
            Modifier.fillMaxWidth()
                .padding(top = 12.dp),
            lst
        ) {
            // Falls back to the quick text while the full answer is still empty.
            val src = if (answer.length > 0) answer else quick
            // The second argument is true only when the answer is empty, meaning the quick text is
            // being parsed. For example, answer "" and quick "abc" gives docBlocks("abc", true).
            val all = docBlocks(src, answer.length == 0)
            // Each block fills the width, is inset 18dp on both sides, and is aligned to the top
            // start.
            items(all) { blk ->
                Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp), Alignment.TopStart) {
                    DocBlockView(blk)
                }
            }
            // A 12dp spacer after the last block leaves room below it when scrolled to the end.
            item {
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
