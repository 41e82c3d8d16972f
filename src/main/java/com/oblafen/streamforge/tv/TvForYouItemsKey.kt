/*
 * Maps a list index to key of that item; an out-of-range index throws.
 */
package com.oblafen.streamforge.tv

class TvForYouItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
