// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.text.input), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.text.input

typealias ImeAction = androidx.compose.ui.text.input.ImeAction
