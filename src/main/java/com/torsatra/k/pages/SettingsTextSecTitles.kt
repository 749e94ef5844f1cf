package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/** 设置页使用答疑段的小标题与提示。 */
internal val settingsTextSecTitles: @Composable LazyItemScope.() -> Unit = {
    SetSecTitle("使用答疑", 0)
    SetHint("轻点问题展开答案。")
}
