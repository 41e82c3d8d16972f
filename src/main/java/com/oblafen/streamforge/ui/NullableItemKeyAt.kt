/*
 * Gets each index's key from the item key function applied to that entry.
 */
package com.oblafen.streamforge.ui

class NullableItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any>{
  override operator fun invoke(index: Int): Any = key(items[index])
}
