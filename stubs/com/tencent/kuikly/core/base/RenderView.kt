// Stand-in for Kuikly core: the native view of a node, which takes method calls by name.
package com.tencent.kuikly.core.base

interface RenderView {
    fun callMethod(methodName: String)
}
