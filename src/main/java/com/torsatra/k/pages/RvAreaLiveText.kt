/*
 * Shows the review's streamed text. Reading live.value here makes the Text recompose on each
 * update.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.layout.BoxScope

// 复盘进行中的流式文本
@Composable
internal fun BoxScope.rvAreaLiveText(live: MutableState<String>) {
    Text(live.value, fontSize = 12.5f, color = KY_INK, lineHeight = 22f)
}
