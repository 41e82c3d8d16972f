package com.oblafen.streamforge.tv

// Default item key: none.
object AddonItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Returning null leaves the lazy list to key addon rows by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
