/*
 * Turns a per-item content-type function into a per-index one through the items list.
 */
package com.oblafen.streamforge.ui

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
