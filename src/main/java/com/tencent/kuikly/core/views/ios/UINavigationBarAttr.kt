package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.Attr

/** `UINavigationBar` 视图属性。 */
open class UINavigationBarAttr : Attr()
