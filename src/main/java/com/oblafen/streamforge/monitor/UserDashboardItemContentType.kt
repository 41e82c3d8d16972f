package com.oblafen.streamforge.monitor

/** Maps a lazy list index to the content type of the item at that position. */
class UserDashboardItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
