package com.torsatra.k.pages

import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.compose.ui.Modifier

/**
 * Kuikly Compose 页面，初始化时挂载应用的根内容。
 */
class YiPage : ComposeContainer() {
    /**
     * The root tree is mounted once at init, inside XlrScaffold, on a full-size Box painted
     * T.black.
     */
    override fun willInit() {
        super.willInit()
        setContent {
            XlrScaffold {
                Box(Modifier.fillMaxSize().background(T.black)) {
                    grandXlrTree()
                }
            }
        }
    }
}
