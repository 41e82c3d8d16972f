/*
 * Turns a per-item key function into a lookup by list index; the returned keys are non-null.
 */
package com.oblafen.streamforge.ui

class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
