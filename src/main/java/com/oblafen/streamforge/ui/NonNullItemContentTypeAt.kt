/*
 * Turns an item-based content-type function into an index-based one by looking items up.
 */
package com.oblafen.streamforge.ui

class NonNullItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
