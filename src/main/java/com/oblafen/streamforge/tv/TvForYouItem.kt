/*
 * Draws the header row of the For You list and starts a recommendation refresh from its button.
 * The class holds references to state the caller owns, such as loading, recommendations, served
 * keys, error and the persisted session, and hands them to refreshRecommendations unchanged. The
 * header reads only loading itself, so the caller's list and this header work from the same
 * holders rather than separate copies. The refresh coroutine runs in the caller's scope, not the
 * composition's, so it is not cancelled when this item leaves composition.
 */
package com.oblafen.streamforge.tv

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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

// Header item of the "For You" list: title, subtitle and a button that refreshes the AI picks.
internal class TvForYouItem(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val profileId: String,
    private val hasTasteSignals: Boolean,
    private val catalogContext: List<StremioMetaItem>,
    private val recommendations: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    private val servedKeys: MutableState<Set<String>>,
    private val error: MutableState<String>,
    private val libraryState: LibraryState,
    private val browser: State<StremioBrowserState>,
    private val excludedKeys: Set<String>,
    private val persistedSession: MutableState<AiAssistantSession>,
    private val store: AiAssistantStore,
    private val aiClient: AiRecommendationClient,
    private val matcher: AiCatalogMatcher
) {
    /**
     * Because this is an operator, an instance can be called like a function with the lazy item
     * scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the text column take all width the button does not use, which pins
            // the button to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "For You",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The description is null because the icon is decorative, and the text beside
                    // it carries the meaning for accessibility services.
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = TvAccent
                    )
                    Text(
                        "Personalized from your actual taste signals",
                        color = TvAccent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The button is enabled only when taste signals exist and loading is false. With
            // hasTasteSignals true and loading true, enabled is false, so clicks are ignored for
            // as long as the flag stays set. Reading loading.value here makes the button recompose
            // when the flag changes.
            FilledTonalIconButton(
                onClick = {
                    scope.launch {
                        // All arguments are positional, so their order must match the parameter
                        // order of refreshRecommendations exactly. Adjacent MutableState or Set
                        // parameters would still compile if swapped.
                        refreshRecommendations(
                            profileId,
                            hasTasteSignals,
                            catalogContext,
                            aiClient,
                            libraryState,
                            matcher,
                            store,
                            loading,
                            recommendations,
                            servedKeys,
                            error,
                            browser,
                            excludedKeys,
                            persistedSession
                        )
                    }
                },
                enabled = hasTasteSignals && !loading.value
            ) {
                // The button shows only an icon, so this description is its sole accessible label.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh recommendations"
                )
            }
        }
    }
}
