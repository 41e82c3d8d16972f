/*
 * Adapts a per-item contentType lambda to an index lookup, and an out-of-range index throws.
 */
package com.oblafen.streamforge.ui

private class ForYouItemsContentTypeAt(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(at: Int): Any {
        return contentType.invoke(items[at])
    }
}
