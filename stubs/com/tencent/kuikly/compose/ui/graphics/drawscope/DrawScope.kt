// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.graphics.drawscope), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.ui.graphics.drawscope

typealias DrawScope = androidx.compose.ui.graphics.drawscope.DrawScope
typealias Stroke = androidx.compose.ui.graphics.drawscope.Stroke
