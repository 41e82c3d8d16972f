package com.oblafen.streamforge.ui

// Default content type for lazy items: none.
private object DefaultItemKey: (Any?) -> Nothing? {
    /**
     * A null result gives every item the same unset value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
