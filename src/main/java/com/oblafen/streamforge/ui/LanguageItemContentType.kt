/*
 * Maps a lazy-list index to the content type of that language code.
 */
package com.oblafen.streamforge.ui

private class LanguageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
