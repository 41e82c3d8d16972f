package com.oblafen.streamforge.ui

// Default content type: every item gets the same null type.
object NoItemKey : Function1<Any, Nothing?> {
    /**
     * Ignores the item, so the result is the same for every item.
     */
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
