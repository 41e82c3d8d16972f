/*
 * Renders one entry of the For You list by index: it takes the pick and meta item pair at that
 * position, builds an open callback and a recommend callback, and passes both to
 * TvRecommendationCard with the library manager and state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvForYouRecommendationItem(
    private val items: List<Pair<AiPick, StremioMetaItem>>,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpenMeta: (StremioMetaItem) -> Unit,
    private val recommendations: MutableState<AiRecommendationsResult?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        val pick = pair.first
        val item = pair.second
        // remember keeps the same lambda across recompositions until onOpenMeta or the item
        // changes.
        val onOpen: () -> Unit = remember(onOpenMeta, item) { { onOpenMeta(item) } }
        // The recommend callback sends the item's id and its name to the library manager, using
        // the id when the name is null, then records the id in recommendedIds.
        val onRecommend: () -> Unit = remember(libraryManager, item, recommendations) {
            {
                libraryManager.recommendToFriend(item.id, item.name ?: item.id)
                val current = recommendations.value
                // While no recommendations result is loaded the state stays null, so only the
                // library call happens.
                if (current != null) {
                    recommendations.value = current.copy(
                        recommendedIds = current.recommendedIds + item.id,
                    )
                }
            }
        }
        TvRecommendationCard(pick, item, libraryManager, libraryState, onOpen, onRecommend)
    }
}
