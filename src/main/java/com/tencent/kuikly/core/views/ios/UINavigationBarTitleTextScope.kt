/*
 * Holds a single title text attribute block; a later attr call replaces it.
 */
package com.tencent.kuikly.core.views.ios

class UINavigationBarTitleTextScope {
    internal var attrBlock: UINavigationBarTitleTextAttr.() -> Unit = {}

    fun attr(init: UINavigationBarTitleTextAttr.() -> Unit) {
        attrBlock = init
    }
}
