/*
 * Turns a per-item key function into an index lookup, returning the key of the item at that
 * position.
 */
package com.oblafen.streamforge.ui

private class ItemKeyLambda(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
