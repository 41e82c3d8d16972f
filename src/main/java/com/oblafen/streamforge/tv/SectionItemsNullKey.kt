package com.oblafen.streamforge.tv

// Default item key: none.
object SectionItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * A null key makes the lazy list key each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
