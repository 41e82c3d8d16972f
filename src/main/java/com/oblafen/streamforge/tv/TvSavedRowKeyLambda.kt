/*
 * Turns a key function that takes a saved title into a key lookup by index over a fixed list.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.library.SavedTitle

private class TvSavedRowKeyLambda(
    private val key: (SavedTitle) -> Any?,
    private val items: List<SavedTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])

}
