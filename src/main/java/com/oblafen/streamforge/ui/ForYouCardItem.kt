/*
 * Shows a card with a message on the left and a try-again button on the right that reruns the For
 * You generation. The class keeps no state of its own. Each constructor value, including every
 * MutableState holder, is handed straight to rebuiltForYouPageGenerate, so whatever that call
 * changes in them is seen by the caller who owns them. The button's enabled flag follows
 * loadingState, so the card re-renders whenever that holder changes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
import kotlinx.coroutines.launch

/**
 * The card itself reads only message and loadingState. The rest are carried unchanged into the
 * regeneration call, and the state holders are shared with the caller, not copied.
 */
internal class ForYouCardItem(
    private val message: String,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val profileId: String,
    private val hasTasteSignals: Boolean,
    private val catalogContext: List<StremioMetaItem>,
    private val recommendationsState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    private val servedKeysState: MutableState<Set<String>>,
    private val errorState: MutableState<String?>,
    private val libraryState: LibraryState,
    private val browserState: StremioBrowserState,
    private val excludedKeys: Set<String>,
    private val persistedSessionState: MutableState<AiAssistantSession>,
    private val store: AiAssistantStore,
    private val refreshTokenState: MutableIntState,
    private val aiClient: AiRecommendationClient,
    private val matcher: AiCatalogMatcher
) {
    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item block, such as
     * within items of a LazyColumn.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = RebuiltPanel
            )
        ) {
            // Full width with 14dp inner padding, and children are centred vertically so the
            // button lines up with a message of any height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text all the width the button leaves over, so a long
                // message wraps instead of pushing the button off the card.
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Taps are ignored while loadingState is true, and because the value is read here
                // during composition, the button re-enables as soon as the flag turns false.
                TextButton(
                    onClick = {
                        scope.launch {
                            // Launched in the caller's scope, so cancelling that scope also
                            // cancels this regeneration.
                            rebuiltForYouPageGenerate(
                                profileId = profileId,
                                hasTasteSignals = hasTasteSignals,
                                catalogContext = catalogContext,
                                aiClient = aiClient,
                                libraryState = libraryState,
                                matcher = matcher,
                                browserState = browserState,
                                store = store,
                                loadingState = loadingState,
                                recommendationsState = recommendationsState,
                                servedKeysState = servedKeysState,
                                errorState = errorState,
                                excludedKeys = excludedKeys,
                                persistedSessionState = persistedSessionState,
                                refreshTokenState = refreshTokenState
                            )
                        }
                    },
                    enabled = !loadingState.value,
                    content = RebuiltHomeDiscoverComposables.tryAgainLabel
                )
            }
        }
    }
}
