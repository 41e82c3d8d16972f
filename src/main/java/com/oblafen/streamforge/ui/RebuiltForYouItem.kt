/*
 * Draws the header row of the "For you" list and starts a recommendation reload when the refresh
 * button is tapped. The instance holds the shared Compose states: the loading flag,
 * recommendations, served keys, error, persisted session and refresh token. On a tap it passes all
 * of them to loadForYou inside a coroutine launched on the given scope, so any result reaches the
 * screen through writes to those states rather than a return value. The button reads loading.value
 * during composition, so it recomposes when that state changes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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

// Header item of the "For you" page: title, taste-signal hint and the refresh button.
internal class RebuiltForYouItem(private val scope: CoroutineScope, private val loading: MutableState<Boolean>, private val profileId: String, private val hasTasteSignals: Boolean, private val catalogContext: List<StremioMetaItem>, private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>, private val servedKeys: MutableState<Set<String>>, private val error: MutableState<String?>, private val libraryState: LibraryState, private val state: StremioBrowserState, private val excludedKeys: Set<String>, private val persistedSession: MutableState<AiAssistantSession>, private val store: AiAssistantStore, private val refreshToken: MutableIntState, private val aiClient: AiRecommendationClient, private val matcher: AiCatalogMatcher) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the button leaves free, which keeps
            // the button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "For you", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the label beside it carries the
                    // meaning.
                    Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp), tint = RebuiltAccent)
                    Text(text = "Personalized from your actual taste signals", color = RebuiltAccent, style = MaterialTheme.typography.labelLarge)
                }
            }
            // The lambda is remembered, so it stays the same instance across recompositions while
            // none of the listed keys change; a change to any key builds a new lambda that
            // captures the new values.
            val onClick: () -> Unit = remember(scope, loading, profileId, hasTasteSignals,
                                catalogContext, recommendations, servedKeys, error,
                                libraryState, state, excludedKeys, persistedSession,
                                store, refreshToken) {
                {
                    // launch returns at once, so the click handler never waits for the load; the
                    // job belongs to scope and ends if that scope is cancelled.
                    scope.launch {
                        rebuiltForYouPageGenerate(
                            profileId,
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
                            refreshToken
                        )
                    }
                    // The explicit Unit makes the lambda's result Unit instead of the Job returned
                    // by launch, matching the () -> Unit type.
                    Unit
                }
            }
            // The button is enabled only when both conditions hold; for example, hasTasteSignals
            // true and loading.value true gives a disabled button, so no second launch can start
            // while loading is set.
            FilledTonalIconButton(onClick = onClick, enabled = hasTasteSignals && !loading.value, content = {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
            })
        }
    }
}
