/*
 * Maps a list index to the key function's result for that item.
 */
package com.oblafen.streamforge.ui

class NonNullItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
