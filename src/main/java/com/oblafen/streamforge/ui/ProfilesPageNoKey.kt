/*
 * Key function that returns null for every item it is given.
 */
package com.oblafen.streamforge.ui

private object ProfilesPageNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
