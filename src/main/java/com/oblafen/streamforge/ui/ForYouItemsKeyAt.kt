package com.oblafen.streamforge.ui

/**
 * Maps a list index to the key of the item at that index.
 */
private class ForYouItemsKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(at: Int): Any {
        return key.invoke(items[at])
    }
}
