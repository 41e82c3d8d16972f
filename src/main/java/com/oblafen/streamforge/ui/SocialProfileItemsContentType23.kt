/*
 * Returns the content type computed for the item at an index.
 */
package com.oblafen.streamforge.ui

internal class SocialProfileItemsContentType23<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
