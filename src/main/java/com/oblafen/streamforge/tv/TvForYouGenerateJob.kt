/*
 * Runs a For You generation pass by forwarding its inputs to TvForYouGenerate with append set to
 * true. The inputs are the profile, taste-signal flag, catalog context, client, library, matcher
 * and store. It also passes along the caller's MutableState holders for the busy flag, the loaded
 * pick and item pairs, the served keys, the error text and the session. Because they are shared
 * holders, the caller sees any updates TvForYouGenerate writes into them.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

internal suspend fun TvForYouGenerateJob(
    scope: CoroutineScope,
    profileId: String,
    hasTasteSignals: Boolean,
    catalogContext: List<StremioMetaItem>,
    client: AiRecommendationClient,
    library: LibraryState,
    matches: AiCatalogMatcher,
    startupStore: AiAssistantStore,
    busy: MutableState<Boolean>,
    loaded: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    servedKeys: MutableState<Set<String>>,
    genError: MutableState<String>,
    catalogs: State<StremioBrowserState>,
    excluded: Set<String>,
    sessionState: MutableState<AiAssistantSession>,
) {
    // Every value except append is passed through unchanged. Since this is a suspend call, the job
    // completes only when TvForYouGenerate returns.
    TvForYouGenerate(
        profileId = profileId,
        hasTasteSignals = hasTasteSignals,
        catalogContext = catalogContext,
        client = client,
        library = library,
        matches = matches,
        startupStore = startupStore,
        busy = busy,
        loaded = loaded,
        servedKeys = servedKeys,
        genError = genError,
        catalogs = catalogs,
        excluded = excluded,
        sessionState = sessionState,
        append = true,
    )
}
