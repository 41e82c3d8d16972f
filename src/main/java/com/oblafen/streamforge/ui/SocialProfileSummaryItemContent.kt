/*
 * Renders one profile summary as a full-width, clickable Card for a lazy list. The summary at the
 * given index drives two paths. Tapping the card runs an OpenProfileAction, which gets the scope,
 * client, profileId and the selectedProfile and actionError states. The SocialProfileSummaryCard
 * inside also receives the dashboard, privacy, search query, search results and loading states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialPrivacy
import com.oblafen.streamforge.social.SocialProfileDetails
import com.oblafen.streamforge.social.SocialProfileSummary
import kotlinx.coroutines.CoroutineScope

class SocialProfileSummaryItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: androidx.compose.runtime.MutableState<SocialProfileDetails?>,
    private val actionError: androidx.compose.runtime.MutableState<String?>,
    private val dashboard: androidx.compose.runtime.MutableState<SocialDashboard>,
    private val privacy: androidx.compose.runtime.MutableState<SocialPrivacy>,
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
    private val searchResults: androidx.compose.runtime.MutableState<List<SocialProfileSummary>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every rendered index must hold a SocialProfileSummary, or the cast throws
        // ClassCastException.
        val summary = items[index] as SocialProfileSummary
        // Remembered with scope, client, profileId and summary as keys, so recomposition keeps one
        // action per summary until a key changes.
        val onClick = remember(coroutineScope, client, profileId, summary) {
            OpenProfileAction(
                person = summary,
                scope = coroutineScope,
                client = client,
                profileId = profileId,
                selectedProfile = selectedProfile,
                actionError = actionError
            )
        }
        // The click handler sits on the Card's own modifier, so taps on the card surface go to
        // onClick unless a child inside handles the click itself.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                ),
            colors = CardDefaults.cardColors(containerColor = Panel),
            content = {
                SocialProfileSummaryCard(
                    coroutineScope = coroutineScope,
                    client = client,
                    profileId = profileId,
                    summary = summary,
                    dashboard = dashboard,
                    privacy = privacy,
                    actionError = actionError,
                    searchQuery = searchQuery,
                    searchResults = searchResults,
                    loading = loading
                )
            },
        )
    }
}
