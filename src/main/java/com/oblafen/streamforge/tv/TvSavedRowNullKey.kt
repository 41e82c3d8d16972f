package com.oblafen.streamforge.tv

/**
 * Gives every item a null key or content type, whatever the item.
 */
private object TvSavedRowNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null

}
