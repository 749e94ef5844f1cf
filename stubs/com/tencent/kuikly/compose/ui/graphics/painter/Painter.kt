// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.graphics.painter), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.ui.graphics.painter

typealias Painter = androidx.compose.ui.graphics.painter.Painter
