/*
 * Turns an item-to-content-type function into an index-based lookup over the captured list.
 */
package com.oblafen.streamforge.tv

class TvDiscoverContentTypeIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
