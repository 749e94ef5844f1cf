// Stand-in for Kuikly Compose: a node drawn by a host-exported native view. The view exported
// under the node's viewName() is shown through AndroidView, and every prop that the node's Attr
// holds is handed to KRView.setProp after each update.
package com.tencent.kuikly.compose.extension

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.render.android.KuiklyRenderExport
import com.tencent.kuikly.core.render.android.expand.component.KRView

internal val LocalKuiklyRenderExport = staticCompositionLocalOf { KuiklyRenderExport() }

@Composable
fun <T : DeclarativeBaseView<*, *>> MakeKuiklyComposeNode(
    factory: () -> T,
    modifier: Modifier = Modifier,
    viewUpdate: (T) -> Unit = {},
) {
    val export = LocalKuiklyRenderExport.current
    val node = remember { factory() }
    viewUpdate(node)
    val props = node.getViewAttr().props.toMap()
    AndroidView(
        factory = { context -> export.createView(node.viewName(), context) },
        modifier = modifier,
        update = { view: KRView -> props.forEach { (key, value) -> view.setProp(key, value) } },
    )
}
