/*
 * A key function that returns null for any item it receives.
 */
package com.oblafen.streamforge.ui

internal object CollectionItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
