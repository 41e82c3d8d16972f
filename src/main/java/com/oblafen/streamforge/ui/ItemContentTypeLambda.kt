/*
 * Turns a per-item content-type function into an index lookup over items; the index must be within
 * the list's range.
 */
package com.oblafen.streamforge.ui

private class ItemContentTypeLambda(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
