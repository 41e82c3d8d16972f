/*
 * Maps a lazy-list index to the key of that language code.
 */
package com.oblafen.streamforge.ui

private class LanguageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
