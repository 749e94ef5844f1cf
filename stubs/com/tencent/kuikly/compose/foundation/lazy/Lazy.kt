// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.lazy), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.foundation.lazy

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items as xitems
import androidx.compose.foundation.lazy.rememberLazyListState as xrememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

typealias LazyItemScope = androidx.compose.foundation.lazy.LazyItemScope
typealias LazyListState = androidx.compose.foundation.lazy.LazyListState

@Composable
fun rememberLazyListState(): LazyListState = xrememberLazyListState()

/**
 * Takes only modifier, state and content; contentPadding, the arrangements and the rest keep
 * Compose's defaults.
 */
@Composable
fun LazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) = androidx.compose.foundation.lazy.LazyColumn(modifier, state, content = content)

fun <T> LazyListScope.items(items: List<T>, itemContent: @Composable LazyItemScope.(item: T) -> Unit) =
    xitems(items) { itemContent(it) }
