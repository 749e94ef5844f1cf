package com.torsatra.k.pages

import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color

/**
 * Kuikly Compose 页面，初始化时挂载应用的根内容。
 */
class YiPage : ComposeContainer() {
    /**
     * The root tree (RootScreen) is mounted once at init, on a full-size Box painted black.
     */
    override fun willInit() {
        super.willInit()
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RootScreen()
            }
        }
    }
}
