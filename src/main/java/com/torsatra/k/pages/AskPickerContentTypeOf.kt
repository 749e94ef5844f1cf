/*
 * Turns an index into a content type by applying contentType to items[index]; out-of-range indices
 * throw.
 */
package com.torsatra.k.pages

class AskPickerContentTypeOf(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
