/*
 * Gets an index's content type by passing that list entry to the item function.
 */
package com.oblafen.streamforge.ui

class NullableItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?>{
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
