/*
 * Packages the arguments for a For You recommendation run so that the run can be launched later as
 * a suspend block taking a CoroutineScope. invoke forwards every constructor value, in order, to
 * rebuiltForYouPageGenerate.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState fields are the holders themselves, not copies of their
 * current values, so the called function works on the same state objects the screen observes.
 * excludedKeys and the lists are fixed when the job is built.
 */
internal class GenerateRecommendationsJob(
    private val profileId: String,
    private val hasTasteSignals: Boolean,
    private val catalogContext: List<StremioMetaItem>,
    private val aiClient: AiRecommendationClient,
    private val libraryState: LibraryState,
    private val matcher: AiCatalogMatcher,
    private val state: StremioBrowserState,
    private val store: AiAssistantStore,
    private val loading: MutableState<Boolean>,
    private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    private val servedKeys: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val excludedKeys: Set<String>,
    private val persistedSession: MutableState<AiAssistantSession>,
    private val refreshToken: MutableIntState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // forceRefresh is always true here, so every run of this job asks for a forced refresh and
        // never reuses an earlier result.
        rebuiltForYouPageGenerate(profileId,
            hasTasteSignals,
            catalogContext,
            aiClient,
            libraryState,
            matcher,
            state,
            store,
            loading,
            recommendations,
            servedKeys,
            error,
            excludedKeys,
            persistedSession,
            refreshToken,
            forceRefresh = true)
    }
}
