// Stand-in for Kuikly core: an image in the assets of a page, turned into an assets:// address.
package com.tencent.kuikly.core.base.attr

class ImageUri(private val fileName: String) {
    fun toUrl(pageName: String): String = "assets://$pageName/$fileName"
}
