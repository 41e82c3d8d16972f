/*
 * Renders one lazy-list entry: the pair at the given index is split into its pick and meta item,
 * and two callback objects are built for that item. All of these go to RebuiltRecommendationCard.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class RebuiltForYouItemContent(
    private val items: List<Pair<AiPick, StremioMetaItem>>,
    private val library: LibraryManager,
    private val libraryState: LibraryState,
    private val client: StremioClient,
    private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val (pick, item) = items[index]
        // Keyed on client and item, so the object survives recomposition and is rebuilt only when
        // either changes.
        val fetchRecommendations = remember(client, item) {
            ForYouLoadDetails(client, item)
        }
        // Rebuilt only when library, item or the shared recommendations state object changes.
        val addToLibrary = remember(library, item, recommendations) {
            ForYouDismissRecommendation(library, item, recommendations)
        }

        RebuiltRecommendationCard(
            pick = pick,
            item = item,
            library = library,
            libraryState = libraryState,
            fetchRecommendations = fetchRecommendations,
            addToLibrary = addToLibrary
        )
    }
}
