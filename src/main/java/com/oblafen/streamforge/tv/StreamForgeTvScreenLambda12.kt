/*
 * Captures fifteen values and serves as a composable content function of type (Composer, Int) ->
 * Unit, forwarding them with the Composer and Int it receives to streamForgeTvScreenLambda2.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.Composer
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo

class StreamForgeTvScreenLambda12(val item: StremioMetaItem,
    val streams: List<StremioStream>,
    val video: StremioVideo,
    val recentItems: List<SavedTitle>,
    val isSeries: Boolean,
    val title: String,
    val subtitle: String,
    val libraryManager: LibraryManager?,
    val libraryState: LibraryState,
    val onBack: () -> Unit,
    val onPlay: (Int) -> Unit,
    val onRetry: () -> Unit,
    val onSelect: (Int) -> Unit?,
    val index: Int,
    val count: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // p1 and p2 go last, unchanged; onPlay and onSelect both take an Int, as do index and
        // count, so swapping either pair would compile without complaint.
        streamForgeTvScreenLambda2(item, streams, video, recentItems, isSeries, title, subtitle, libraryManager, libraryState, onBack, onPlay, onRetry, onSelect, index, count, p1, p2)
    }


}
