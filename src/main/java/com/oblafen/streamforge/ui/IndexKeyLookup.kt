/*
 * Turns a lazy-list index into a key by applying the key function to the item at that index.
 */
package com.oblafen.streamforge.ui

private data class IndexKeyLookup(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val index = index
        val it = this
        val key = it.key
        val items = it.items
        return key(items[index])
    }
}
