/*
 * Ignores the item and always returns null as its key.
 */
package com.oblafen.streamforge.tv

class TvForYouItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
