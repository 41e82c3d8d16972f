/*
 * Turns a per-item content-type function into an index lookup over a fixed list; an out-of-range
 * index throws.
 */
package com.oblafen.streamforge.tv

class ItemsContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
