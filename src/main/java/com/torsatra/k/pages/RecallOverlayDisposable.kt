/*
 * When the effect is disposed, it calls update with false, or does nothing if update is null.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.DisposableEffectResult

internal class RecallOverlayDisposable(
  private val update: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
  override fun dispose() {
    update?.invoke(false)
  }
}
