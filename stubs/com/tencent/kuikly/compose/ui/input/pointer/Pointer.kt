// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.input.pointer), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.input.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput as xpointerInput

typealias AwaitPointerEventScope = androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * One- and two-key forms only; Compose also has vararg keys.
 */
fun Modifier.pointerInput(key1: Any?, block: suspend PointerInputScope.() -> Unit): Modifier =
    xpointerInput(key1, block)
fun Modifier.pointerInput(key1: Any?, key2: Any?, block: suspend PointerInputScope.() -> Unit): Modifier =
    xpointerInput(key1, key2, block)
