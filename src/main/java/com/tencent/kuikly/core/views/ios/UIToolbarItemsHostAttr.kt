package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.ContainerAttr

public open class UIToolbarItemsHostAttr : ContainerAttr()
