/*
 * Maps a list index to contentType of that item; an out-of-range index throws.
 */
package com.oblafen.streamforge.tv

class TvForYouItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
