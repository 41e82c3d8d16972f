/*
 * A key function that ignores its argument and always returns null.
 */
package com.oblafen.streamforge.ui

object EmptyItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
