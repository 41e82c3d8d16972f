/*
 * Captures twelve values, including the AI recommendation client, the catalog matcher and the
 * query, selection and loading state holders, and when a lazy list calls it with its scope
 * forwards them, plus the scope, to streamForgeTvScreenLambda6.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope

class StreamForgeTvScreenLambda46(val isActive: Boolean,
    val catalog: List<StremioMetaItem>,
    val scope: CoroutineScope,
    val libraryState: LibraryState,
    val recent: List<SavedTitle>,
    val query: MutableState<String>,
    val client: AiRecommendationClient?,
    val matcher: AiCatalogMatcher?,
    val selected: MutableState<StremioMetaItem?>,
    val loading: MutableState<Boolean>,
    val libraryManager: LibraryManager?,
    val onOpen: (StremioMetaItem) -> Unit?) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // client, matcher and libraryManager are nullable and go through as they are, so any null
        // check belongs to the callee.
        streamForgeTvScreenLambda6(isActive, catalog, scope, libraryState, recent, query, client, matcher, selected, loading, libraryManager, onOpen, p1)
    }


}
