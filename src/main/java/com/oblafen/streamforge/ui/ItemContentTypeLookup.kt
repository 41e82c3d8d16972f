/*
 * Gives the content type for a lazy-list index by applying contentType to the item there.
 */
package com.oblafen.streamforge.ui

private data class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
