/*
 * Maps an index to the key of the item at that position.
 */
package com.torsatra.k.pages

private class FaqItemsKeyed(
  private val key: ((FaqItem) -> Any),
  private val items: List<FaqItem>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
