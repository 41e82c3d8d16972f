/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.oblafen.streamforge.ui

object SettingsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
