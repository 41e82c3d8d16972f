/*
 * Maps a list index to a content type by passing that item to contentType.
 */
package com.oblafen.streamforge.ui

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
