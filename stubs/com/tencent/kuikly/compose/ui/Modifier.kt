// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui): the same API as Jetpack Compose's
// androidx.compose.ui, handed on to it.
package com.tencent.kuikly.compose.ui

typealias Modifier = androidx.compose.ui.Modifier
typealias Alignment = androidx.compose.ui.Alignment
