/*
 * Draws the header row for a lazy list, with a title and an optional summary line on the left and
 * a Refresh button on the right. The summary reads dashboard.value during composition, so it
 * redraws whenever something writes a new dashboard into that state. The button passes the same
 * states the friend-request handlers use.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialPrivacy

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SocialPageProfileItem(
    profileId: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: SocialClient,
    dashboard: MutableState<SocialDashboard>,
    privacy: MutableState<SocialPrivacy>,
    actionError: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the column all the width the button leaves, which pushes the button to
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Community", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            // With no profile, only the title shows; the counts come from dashboard.value.counts,
            // not from the profile.
            dashboard.value.profile?.let {
                Text(
                    "${it.name}  @${it.handle} • ${dashboard.value.counts.followers} followers • ${dashboard.value.counts.friends} friends",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        TextButton(
            onClick = { socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError) },
        ) {
            Text("Refresh")
        }
    }
}
