/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.oblafen.streamforge.ui

import kotlin.jvm.internal.Lambda

private object ItemsDefaultKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Nothing? {
        return null
    }
}
