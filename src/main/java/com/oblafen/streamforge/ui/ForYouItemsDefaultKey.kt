package com.oblafen.streamforge.ui

/**
 * Default per-item lambda of `items`: yields null for every item.
 */
private object ForYouItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(p: Any?): Any? {
        return null
    }
}
