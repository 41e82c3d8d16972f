/*
 * A content-type function that ignores its item and always returns null.
 */
package com.oblafen.streamforge.ui

object NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
