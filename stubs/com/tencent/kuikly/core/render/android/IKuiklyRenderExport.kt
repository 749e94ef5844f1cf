// Stand-in for Kuikly's render-android module (not served by any registry): the registry of the
// native views that a host exports by name; MakeKuiklyComposeNode creates them from here.
package com.tencent.kuikly.core.render.android

import android.content.Context
import com.tencent.kuikly.core.render.android.expand.component.KRView

interface IKuiklyRenderExport {
    fun renderViewExport(viewName: String, creator: (Context) -> KRView)
}

internal class KuiklyRenderExport : IKuiklyRenderExport {
    private val creators = HashMap<String, (Context) -> KRView>()

    override fun renderViewExport(viewName: String, creator: (Context) -> KRView) {
        creators[viewName] = creator
    }

    /** The view exported under [viewName], or a blank KRView when none is. */
    fun createView(viewName: String, context: Context): KRView =
        creators[viewName]?.invoke(context) ?: KRView(context)
}
