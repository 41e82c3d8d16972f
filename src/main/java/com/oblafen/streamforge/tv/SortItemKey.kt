/*
 * Index-based key lookup that returns key applied to items[index]. The returned key may be null.
 */
package com.oblafen.streamforge.tv

import kotlin.jvm.internal.Lambda

class SortItemKey(private val key: Function1<Any, Any?>, private val items: List<Any>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
