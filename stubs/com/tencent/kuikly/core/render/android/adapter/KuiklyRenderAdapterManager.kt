// Stand-in for Kuikly's render-android module: the host adapters, kept for the stand-in renderer.
package com.tencent.kuikly.core.render.android.adapter

import android.graphics.drawable.Drawable
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext

object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krLogAdapter: IKRLogAdapter? = null
    var krUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
    var krThreadAdapter: IKRThreadAdapter? = null
}

/** What an image load asks for: [src] is a data: URI, assets://path or file://path. */
class HRImageLoadOption(val src: String) {
    fun isBase64(): Boolean = src.startsWith("data:")
    fun isAssets(): Boolean = src.startsWith("assets://")
    fun isFile(): Boolean = src.startsWith("file://")
}

interface IKRImageAdapter {
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit)
    fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
    fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
}

interface IKRLogAdapter {
    fun i(tag: String, msg: String)
    fun e(tag: String, msg: String)
}

interface IKRUncaughtExceptionHandlerAdapter {
    fun uncaughtException(throwable: Throwable)
}

/** Page routing; the stand-in renderer hosts one page and routes nowhere. */
interface IKRRouterAdapter

interface IKRThreadAdapter {
    fun executeOnSubThread(task: () -> Unit)
}
