package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Context

private class JieFollowItem(
    val context: Context,
    val blocks: List<Block>,
    val active: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Puts a 20dp gap above the follow pane.
        Spacer(Modifier.height(20.dp))
        // active is passed through unchanged.
        FollowPane(context, blocks, active = active)
    }
}
