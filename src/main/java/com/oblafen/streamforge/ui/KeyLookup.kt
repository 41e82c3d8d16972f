/*
 * Builds an item key from both the index and the item at it.
 */
package com.oblafen.streamforge.ui

private class KeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
