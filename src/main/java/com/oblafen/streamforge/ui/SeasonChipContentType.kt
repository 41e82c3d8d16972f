/*
 * Maps a list index to a content type by applying contentType to the element at that index.
 */
package com.oblafen.streamforge.ui

import kotlin.jvm.internal.Lambda

private class SeasonChipContentType(
    private val contentType: (Any?) -> Any,
    private val list: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(list[index])
    }
}
