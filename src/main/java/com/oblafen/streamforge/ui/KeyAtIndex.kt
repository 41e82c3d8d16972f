package com.oblafen.streamforge.ui

/** Maps an index to the key of the item at that index. */
private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
