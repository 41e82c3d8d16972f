/*
 * Key function that returns null for every item, whatever its type.
 */
package com.oblafen.streamforge.tv

object TvDiscoverNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
