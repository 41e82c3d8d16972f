/*
 * Adapts an item-based content-type function to index lookups over the list.
 */
package com.oblafen.streamforge.ui

internal class CollectionDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
