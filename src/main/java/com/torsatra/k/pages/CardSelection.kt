/*
 * Allows one selection owner at a time. begin with a new token first runs the previous owner's
 * clear callback, end releases only when called by the current owner, and active is
 * snapshot-backed so that readers recompose.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CardSelection {
    private var owner by mutableStateOf<Any?>(null)
    private var cancelOwner: (() -> Unit)? = null

    val active: Boolean
        get() = owner != null

    fun begin(token: Any, clear: () -> Unit) {
        if (owner !== token) cancel()
        owner = token
        cancelOwner = clear
    }

    fun end(token: Any) {
        if (owner === token) {
            owner = null
            cancelOwner = null
        }
    }

    fun cancel() {
        // Both fields are reset before clear runs, so a clear that calls begin or end sees no
        // current owner.
        val clear = cancelOwner
        owner = null
        cancelOwner = null
        clear?.invoke()
    }
}
