/*
 * Maps every item to null regardless of its contents.
 */
package com.torsatra.k.pages

object AskPickerNullKey : (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Nothing? = null
}
