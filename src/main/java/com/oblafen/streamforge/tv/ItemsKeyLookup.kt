/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.oblafen.streamforge.tv

class ItemsKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
