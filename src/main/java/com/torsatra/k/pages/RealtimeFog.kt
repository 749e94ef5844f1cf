package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.extension.MakeKuiklyComposeNode
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.ui.Modifier

// 铺满父布局的原生迷雾视图，按 skin 与 moving（雾动不动）配置。
@Composable
fun RealtimeFog(skin: String, moving: Boolean) {
    // viewUpdate reapplies skin and moving on recomposition, so the native view follows changed
    // parameters.
    MakeKuiklyComposeNode(
        factory = { RealtimeFogNode() },
        modifier = Modifier.fillMaxSize(),
        viewUpdate = { node -> node.attr { configure(skin, moving) } },
    )
}
