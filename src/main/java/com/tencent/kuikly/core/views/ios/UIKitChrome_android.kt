package com.tencent.kuikly.core.views.ios

// Android: there is no UIKit chrome, so every mount in this package adds nothing.
internal fun uiKitChromeSupported(): Boolean = false
