/*
 * A key function that returns null for any item it is given.
 */
package com.oblafen.streamforge.tv

private object TvSavedRowNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null

}
