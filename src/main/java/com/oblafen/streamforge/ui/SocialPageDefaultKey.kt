/*
 * Supplies a key function that returns null for any item.
 */
package com.oblafen.streamforge.ui

object SocialPageDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
