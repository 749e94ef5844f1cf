// Stand-in for Kuikly core: the props of a view node that holds child nodes.
package com.tencent.kuikly.core.base

open class ContainerAttr : Attr()
