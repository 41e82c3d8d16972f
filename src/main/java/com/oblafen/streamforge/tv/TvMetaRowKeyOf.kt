/*
 * Turns a lazy list index into an item key by applying key to items[index].
 */
package com.oblafen.streamforge.tv

private class TvMetaRowKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
