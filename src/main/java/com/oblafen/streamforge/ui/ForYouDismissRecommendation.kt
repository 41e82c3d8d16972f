package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlin.Pair

/**
 * Dismisses a recommendation in the library and drops every pick with the
 * same media key from the shown recommendations.
 */
internal class ForYouDismissRecommendation(
    private val library: LibraryManager,
    private val item: StremioMetaItem,
    private val recommendationsState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
) : () -> Unit {
    override fun invoke() {
        library.dismissRecommendation(item.toSavedTitle())
        // The match is by media key, so every pick for that title is dropped; assigning a new list
        // lets Compose see the change.
        recommendationsState.value = recommendationsState.value
            .filterNot { it.second.mediaKey() == item.mediaKey() }
    }
}
