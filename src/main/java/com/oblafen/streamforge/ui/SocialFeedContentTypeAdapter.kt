/*
 * Turns a feed index into the contentType lambda's result for items[index].
 */
package com.oblafen.streamforge.ui

class SocialFeedContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
