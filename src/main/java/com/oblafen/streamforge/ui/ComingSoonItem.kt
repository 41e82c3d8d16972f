/*
 * Renders the coming-soon section as a lazy list item, filling its inputs from screen state. The
 * state holders are read inside invoke, so the item recomposes when the refresh token, loading
 * flag or recommendation list changes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.trailers.ComingSoonSection

/**
 * Implements a composable function type that takes LazyItemScope, so an instance can be passed
 * directly as a lazy list item's content.
 */
internal class ComingSoonItem(
    private val libraryState: LibraryState,
    private val catalogContext: List<StremioMetaItem>,
    private val previewRecommendations: List<StremioMetaItem>,
    private val client: StremioClient,
    private val library: LibraryManager,
    private val refreshToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The waiting flag is true only while loading with no picks yet, so loading with three
        // existing picks gives false. Both callbacks are remembered and keyed on client or
        // library, so the same lambda is reused until that dependency changes.
        ComingSoonSection(
            libraryState = libraryState,
            catalog = catalogContext,
            recommendedItems = previewRecommendations,
            refreshKey = refreshToken.intValue,
            awaitingRecommendations = loading.value && recommendations.value.isEmpty(),
            onOpen = remember(client) { LoadDetailsFunction(client) },
            onNotInterested = remember(library) { { item: StremioMetaItem -> library.dismissRecommendation(item.toSavedTitle()) } },
        )
    }
}
