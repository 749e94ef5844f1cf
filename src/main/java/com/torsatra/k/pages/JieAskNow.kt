/*
 * Passes the context and blocks straight to askNow as a suspend call.
 */
package com.torsatra.k.pages

import com.torsatra.k.judge.Block
import com.torsatra.k.judge.Context

private suspend fun jieAskNow(
    context: Context,
    blocks: List<Block>,
) {
    askNow(context, blocks)
}
