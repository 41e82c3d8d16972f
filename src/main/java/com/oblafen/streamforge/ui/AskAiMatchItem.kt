/*
 * Renders one AI match as a lazy-list item. It takes the pick and metadata pair at the given index
 * and passes both, together with the library manager and state, to AiAnswerTitleCard. It also
 * passes a callback that calls client.loadDetails for that same metadata item.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

class AskAiMatchItem(
    private val items: List<Pair<AiPick, StremioMetaItem>>,
    private val library: LibraryManager,
    private val libraryState: LibraryState,
    private val client: StremioClient,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, because List access throws otherwise.
        val (pick, item) = items[index]
        AiAnswerTitleCard(
            pick,
            item,
            library,
            libraryState,
            { client.loadDetails(item) },
        )
    }
}
