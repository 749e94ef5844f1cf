// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.text.style), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.text.style

typealias TextAlign = androidx.compose.ui.text.style.TextAlign
typealias TextOverflow = androidx.compose.ui.text.style.TextOverflow
