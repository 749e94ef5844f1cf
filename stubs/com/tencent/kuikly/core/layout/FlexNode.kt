// Stand-in for Kuikly core: the layout node of a view, linked to its parent's node.
package com.tencent.kuikly.core.layout

class FlexNode {
    var parent: FlexNode? = null
    internal val children = mutableListOf<FlexNode>()
}
