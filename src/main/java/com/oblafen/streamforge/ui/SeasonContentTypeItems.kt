/*
 * Adapts a per-item content-type function so it is looked up by list index.
 */
package com.oblafen.streamforge.ui

class SeasonContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
