/*
 * Turns a per-item content-type function into a lookup by list index; an index outside the list
 * throws.
 */
package com.oblafen.streamforge.ui

class AskAiItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
