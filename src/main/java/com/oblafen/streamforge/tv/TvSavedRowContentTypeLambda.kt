/*
 * Turns a content type function that takes a saved title into a lookup by index over a fixed list.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.library.SavedTitle

private class TvSavedRowContentTypeLambda(
    private val contentType: (SavedTitle) -> Any?,
    private val items: List<SavedTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
