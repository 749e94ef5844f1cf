package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.extension.MakeKuiklyComposeNode
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Modifier

// 铺满父布局的原生迷雾视图，按 skin 与 dark 配置。
@Composable
fun RealtimeFog(skin: String, dark: Boolean) {
    // viewUpdate reapplies skin and dark on recomposition, so the native view follows changed
    // parameters.
    MakeKuiklyComposeNode(
        factory = { RealtimeFogNode() },
        modifier = Modifier.fillMaxSize(),
        viewUpdate = { node -> node.attr { configure(skin, dark) } },
    )
}
