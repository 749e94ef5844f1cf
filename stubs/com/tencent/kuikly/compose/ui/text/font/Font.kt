// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.text.font), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.text.font

typealias FontFamily = androidx.compose.ui.text.font.FontFamily
typealias FontWeight = androidx.compose.ui.text.font.FontWeight
