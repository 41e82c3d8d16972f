/*
 * Bundles the inputs of runAiDiscover into a no-argument function object, so the call can be
 * stored and fired later. The mutable state holders are shared by reference, so the caller sees
 * any writes runAiDiscover makes to them.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.CoroutineScope

/**
 * query, isSearching, browseSource and seenIds are plain values taken at construction and do not
 * track later changes.
 */
internal class RunAiDiscoverAction(
    private val scope: CoroutineScope,
    private val query: String,
    private val isSearching: Boolean,
    private val browseSource: List<StremioMetaItem>,
    private val client: AiRecommendationClient,
    private val libraryState: LibraryState,
    private val matcher: AiCatalogMatcher,
    private val browserState: StremioBrowserState,
    private val store: AiAssistantStore,
    private val resultsState: MutableState<List<StremioMetaItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val requestState: MutableState<String>,
    private val seenIds: Set<String>,
    private val pendingState: MutableState<Boolean>,
    private val countState: MutableIntState
) : () -> Any? {
    /**
     * Forwards all sixteen fields by position and returns runAiDiscover's result typed as Any?.
     */
    override fun invoke(): Any? = runAiDiscover(
        scope,
        query,
        isSearching,
        browseSource,
        client,
        libraryState,
        matcher,
        browserState,
        store,
        resultsState,
        loadingState,
        errorState,
        requestState,
        seenIds,
        pendingState,
        countState
    )
}
