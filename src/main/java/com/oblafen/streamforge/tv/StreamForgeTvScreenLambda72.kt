/*
 * Captures fifteen values for one composable, from title and image URL to watched, favorite and
 * progress data, and as a (Composer, Int) -> Unit forwards them with the received Composer and Int
 * to streamForgeTvScreenLambda9.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle

/**
 * changed, changed1 and changed2 are Ints stored once at construction and passed ahead of the
 * Composer, apart from the p2 Int supplied fresh on each call.
 */
class StreamForgeTvScreenLambda72(val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val rating: Float,
    val isWatched: Boolean,
    val isFavorite: Boolean,
    val progress: Int?,
    val savedTitle: SavedTitle?,
    val libraryManager: LibraryManager?,
    val libraryState: LibraryState?,
    val onRemove: () -> Unit?,
    val modifier: Modifier?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        streamForgeTvScreenLambda9(title, subtitle, imageUrl, rating, isWatched, isFavorite, progress, savedTitle, libraryManager, libraryState, onRemove, modifier, changed, changed1, changed2, p1, p2)
    }


}
