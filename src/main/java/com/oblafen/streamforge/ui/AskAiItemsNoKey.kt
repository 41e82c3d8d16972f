/*
 * Ignores its argument and returns null for every item.
 */
package com.oblafen.streamforge.ui

object AskAiItemsNoKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
