package com.oblafen.streamforge.tv

// Content type of the grid item at the given index.
class TvSearchItemType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
