package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ContainerAttr

open class UINavigationBarTitleAttr : ContainerAttr()
