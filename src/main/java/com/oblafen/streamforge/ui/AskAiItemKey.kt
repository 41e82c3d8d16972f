/*
 * Looks up the key of the item at an index using the given function; an index outside the list
 * throws.
 */
package com.oblafen.streamforge.ui

class AskAiItemKey(
    private val key: (item: Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
