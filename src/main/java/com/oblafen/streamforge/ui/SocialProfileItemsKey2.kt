/*
 * Converts a per-item key function into a lookup by index.
 */
package com.oblafen.streamforge.ui

internal class SocialProfileItemsKey2<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must be valid for items.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
