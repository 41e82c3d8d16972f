/*
 * Dismisses one AI recommendation. Invoking it first records the item with the library manager. It
 * then drops every pair whose media key matches the item from the shared recommendations state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvForYouDismissAction(
    private val libraryManager: LibraryManager,
    private val item: StremioMetaItem,
    private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>
) : () -> Unit {
    override fun invoke() {
        // Records the dismissal as a SavedTitle with the item's images, year and description.
        libraryManager.dismissRecommendation(
            SavedTitle(
                id = item.id,
                type = item.type,
                name = item.name,
                poster = item.poster,
                background = item.background,
                year = item.year,
                description = item.description
            )
        )
        // Matching by DiscoverFeed.mediaKey rather than by reference removes every entry for the
        // same title, duplicates included. Assigning a new list to the state notifies the
        // composables that read it.
        recommendations.value = recommendations.value
            .filter { DiscoverFeed.mediaKey(it.second) != DiscoverFeed.mediaKey(item) }
    }
}
