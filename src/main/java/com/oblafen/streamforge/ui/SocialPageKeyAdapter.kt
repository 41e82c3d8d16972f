package com.oblafen.streamforge.ui

// Maps an item index to the key of the item at that index.
class SocialPageKeyAdapter(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items. The key is never null.
        return key.invoke(items.get(index))
    }
}
