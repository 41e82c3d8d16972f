/*
 * Turns an item-to-key function into an index-based key lookup over the captured list.
 */
package com.oblafen.streamforge.tv

class TvDetailsKeyIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
