/*
 * Wraps a coroutine context as a scope that can also be closed, and closing it cancels that
 * context along with the coroutines running in it.
 */
package com.tencent.kuikly.lifecycle.viewmodel.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class CloseableCoroutineScope(
    override val coroutineContext: CoroutineContext
) : AutoCloseable, CoroutineScope {

    constructor(coroutineScope: CoroutineScope) : this(coroutineScope.coroutineContext)

    override fun close() {
        coroutineContext.cancel()
    }
}
