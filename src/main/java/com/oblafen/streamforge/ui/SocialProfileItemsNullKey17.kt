/*
 * Gives every item a null key, whatever the item is.
 */
package com.oblafen.streamforge.ui

internal object SocialProfileItemsNullKey17 : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
