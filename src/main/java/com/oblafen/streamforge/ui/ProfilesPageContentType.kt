/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package com.oblafen.streamforge.ui

internal class ProfilesPageContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
