/*
 * Click handler for one question: clears openQ when on, otherwise sets it to item.q.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

private class FaqToggle(
  private val on: Boolean,
  private val item: FaqItem,
  private val openQ: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    openQ.value = if (on) "" else item.q
  }
}
