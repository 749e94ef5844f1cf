package com.torsatra.k.pages

import androidx.compose.runtime.Composable

/** 设置页大模型配置段的小标题。 */
internal val settingsLlmSection: @Composable () -> Unit = {
    SetSecTitle("1　选择服务商", 0)
}
