package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.base.event.Event

public open class UIToolbarItemContentEvent : Event()
