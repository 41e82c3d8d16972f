/*
 * Turns an item key function into an index-based key lookup.
 */
package com.oblafen.streamforge.ui

internal class CollectionDetailItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
