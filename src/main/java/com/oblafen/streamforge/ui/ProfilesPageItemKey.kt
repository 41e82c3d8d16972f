/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package com.oblafen.streamforge.ui

internal class ProfilesPageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
