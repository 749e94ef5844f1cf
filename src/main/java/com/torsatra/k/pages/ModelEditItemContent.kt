/*
 * Stacks the edit content vertically; as an extension, it can only be called inside an
 * AnimatedVisibility scope.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.animation.AnimatedVisibilityScope
import com.tencent.kuikly.compose.foundation.layout.Column

// 展开时显示的编辑内容，竖排放进一个 Column
@Composable
fun AnimatedVisibilityScope.ModelEditItemContent(content: @Composable () -> Unit) {
    Column {
        content()
    }
}
