/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.torsatra.k.pages

private class FaqItemsContentType(
  private val contentType: (FaqItem) -> Any?,
  private val items: List<FaqItem>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
