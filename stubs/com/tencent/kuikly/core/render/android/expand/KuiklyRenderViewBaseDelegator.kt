// Stand-in for Kuikly's render-android module: attaches a page to a host container. The page is
// created by name from the project's page table (com.torsatra.k.KuiklyPages), runs willInit(), and
// its content is shown by Jetpack Compose in a ComposeView inside the container.
package com.tencent.kuikly.core.render.android.expand

import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.extension.LocalKuiklyRenderExport
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.KuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.torsatra.k.KuiklyPages

interface KuiklyRenderViewBaseDelegatorDelegate {
    fun registerExternalRenderView(export: IKuiklyRenderExport) {}
}

class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {
    private var container: ViewGroup? = null
    private var view: ComposeView? = null
    var page: ComposeContainer? = null
        private set

    fun onAttach(container: ViewGroup, contextCode: String, pageName: String, pageData: Map<String, Any>) {
        val export = KuiklyRenderExport()
        delegate.registerExternalRenderView(export)
        val page = KuiklyPages.create(pageName)
        if (page == null) {
            KuiklyRenderAdapterManager.krLogAdapter?.e("KuiklyRender", "no page named $pageName")
            return
        }
        page.pageData = pageData
        page.willInit()
        val content = page.content
        val view = ComposeView(container.context).apply {
            setContent { CompositionLocalProvider(LocalKuiklyRenderExport provides export) { content?.invoke() } }
        }
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.container = container
        this.view = view
        this.page = page
    }

    /** The stand-in keeps no page lifecycle beyond the host view's own. */
    fun onResume() {}

    fun onPause() {}

    fun onDetach() {
        view?.let { it.disposeComposition(); container?.removeView(it) }
        view = null
        container = null
        page = null
    }
}
