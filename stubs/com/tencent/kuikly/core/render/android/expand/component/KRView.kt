// Stand-in for Kuikly's render-android module: the base of host-drawn native views; the stand-in
// renderer hands each prop of the page node's Attr to setProp.
package com.tencent.kuikly.core.render.android.expand.component

import android.content.Context
import android.widget.FrameLayout

open class KRView(context: Context) : FrameLayout(context) {
    /** Applies one prop; false when the view does not know the key. */
    open fun setProp(propKey: String, propValue: Any): Boolean = false
}
