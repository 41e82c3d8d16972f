/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.oblafen.streamforge.ui

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
