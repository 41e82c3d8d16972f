package com.oblafen.streamforge.ui

// No explicit key, so items are identified by their position.
private object LanguageItemKeyDefault : (Any?) -> Any? {
    /**
     * Ignores the value, so every item gets the same null key.
     */
    override fun invoke(value: Any?): Any? = null
}
