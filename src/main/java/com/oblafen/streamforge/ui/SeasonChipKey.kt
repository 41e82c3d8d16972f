/*
 * Turns a list index into an item key by applying key to the element at that index.
 */
package com.oblafen.streamforge.ui

import kotlin.jvm.internal.Lambda

private class SeasonChipKey(
    private val key: (Any?) -> Any,
    private val list: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(list[index])
    }
}
