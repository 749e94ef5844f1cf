// Stand-in for Kuikly core: the page a view node belongs to, as far as its nodes ask about it.
package com.tencent.kuikly.core.pager

interface IPager {
    val pageName: String
}
