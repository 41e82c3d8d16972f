package com.oblafen.streamforge.ui

// Maps an item index to the content type of the item at that index.
class SocialPageContentTypeAdapter(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items. The content type may be null.
        return contentType.invoke(items.get(index))
    }
}
