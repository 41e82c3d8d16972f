package com.oblafen.streamforge.tv

// Default item key: none.
object ProfileItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Without a key, profile rows are keyed by their index.
     */
    override fun invoke(item: Any?): Nothing? = null
}
