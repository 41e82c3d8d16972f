package com.oblafen.streamforge.ui

/** Maps an index to the content type of the item at that index. */
private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
