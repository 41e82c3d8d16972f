package com.oblafen.streamforge.tv

import kotlin.jvm.internal.Lambda

// Content type lookup that yields null for every item
object ResolutionItemsNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * The item argument is ignored, and every call returns null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
