/*
 * Item-to-key function that returns null for every FaqItem.
 */
package com.torsatra.k.pages

private object FaqItemsDefaultKey : (FaqItem) -> Any? {
  override fun invoke(item: FaqItem): Any? = null
}
