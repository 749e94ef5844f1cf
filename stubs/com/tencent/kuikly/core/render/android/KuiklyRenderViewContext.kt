// Stand-in for Kuikly's render-android module: the render context handed to adapters.
package com.tencent.kuikly.core.render.android

import android.content.Context

interface KuiklyRenderViewContext {
    val context: Context
}
