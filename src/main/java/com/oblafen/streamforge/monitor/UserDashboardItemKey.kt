package com.oblafen.streamforge.monitor

/** Maps a lazy list index to the key of the item at that position. */
class UserDashboardItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items; otherwise this throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
