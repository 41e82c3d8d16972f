/*
 * Renders a message card in a lazy list, with a Refresh button beside the text. Pressing the
 * button launches refreshRecommendations in the supplied coroutine scope. It hands over the
 * profile, taste and catalog inputs plus the mutable states for loading, recommendations, served
 * keys, error and the persisted session, so results come back through those states. Because the
 * button reads loading.value, it recomposes when that flag changes.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every state passed in. This composable reads only loading and forwards the rest,
 * so any writes made by the refresh land in the caller's state.
 */
@Composable
internal fun LazyItemScope.TvForYouMessageItem(
    message: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    profileId: String,
    hasTasteSignals: Boolean,
    catalogContext: List<StremioMetaItem>,
    recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    servedKeys: MutableState<Set<String>>,
    error: MutableState<String>,
    libraryState: LibraryState,
    browser: State<StremioBrowserState>,
    excludedKeys: Set<String>,
    persistedSession: MutableState<AiAssistantSession>,
    store: AiAssistantStore,
    aiClient: AiRecommendationClient,
    matcher: AiCatalogMatcher
) {
    Card(colors = CardDefaults.cardColors(containerColor = TvPanel)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the message the width left after the button is measured, so long
            // text wraps instead of pushing the button off the card.
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                color = TvMuted,
                fontSize = 16.sp
            )
            // The button is enabled only while loading.value is false. This composable never
            // writes that flag itself; it is passed to refreshRecommendations as aiLoadingState.
            Button(
                onClick = {
                    // Requests a fresh set of AI picks in the background
                    scope.launch {
                        // Some names change across this call: matcher goes in as catalog, browser
                        // as browserState, and persistedSession as assistantSessionDataState.
                        refreshRecommendations(
                            profileId = profileId,
                            hasTasteSignals = hasTasteSignals,
                            catalogContext = catalogContext,
                            aiClient = aiClient,
                            libraryState = libraryState,
                            catalog = matcher,
                            store = store,
                            aiLoadingState = loading,
                            aiRecommendationsState = recommendations,
                            servedRecommendationKeysState = servedKeys,
                            aiErrorState = error,
                            browserState = browser,
                            excludedKeys = excludedKeys,
                            assistantSessionDataState = persistedSession
                        )
                    }
                },
                enabled = !loading.value,
                colors = tvButtonColors
            ) {
                Text("Refresh")
            }
        }
    }
}
