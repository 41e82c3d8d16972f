/*
 * Maps an index to a key by applying the key function to the list item at that index.
 */
package com.oblafen.streamforge.ui

private class ItemKeyLookup
    constructor(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>
    ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
