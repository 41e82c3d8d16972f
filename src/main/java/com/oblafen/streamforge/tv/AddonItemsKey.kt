/*
 * Turns an index into the key computed from that list item.
 */
package com.oblafen.streamforge.tv

class AddonItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
