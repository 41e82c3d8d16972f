/*
 * Builds one row for a friend request. The name and handle fill the space left by two buttons and
 * open the requester's profile when tapped. Accept hands off to SocialPageAcceptFriendRequest, and
 * Decline responds through runFriendRequestAction. All three actions receive the same scope,
 * client, profile id and MutableState holders, so loading, error, dashboard and privacy updates
 * from any of them land in state the caller shares.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialFriendRequest
import com.oblafen.streamforge.social.SocialPrivacy
import com.oblafen.streamforge.social.SocialProfileDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type taking ColumnScope, so an instance can be passed where
 * column content is expected.
 */
internal class SocialFriendRowContent(
    private val coroutineScope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val request: SocialFriendRequest,
    private val dashboard: MutableState<SocialDashboard>,
    private val privacy: MutableState<SocialPrivacy>,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // weight(1f) on the text column gives it all the width the two TextButtons do not take, so
        // the buttons stay at the row's end at their own width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the name and handle opens the requester's profile.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        onClick = SocialPageOpenProfileAction(
                            request = request,
                            scope = coroutineScope,
                            client = client,
                            profileId = profileId,
                            selectedProfile = selectedProfile,
                            actionError = actionError,
                        ),
                    ),
            ) {
                Text(request.name, fontWeight = FontWeight.Bold)
                // The handle is shown with an @ prefix in the muted onSurfaceVariant color; a
                // handle of mira renders as @mira.
                Text("@${request.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(
                onClick = SocialPageAcceptFriendRequest(
                    scope = coroutineScope,
                    client = client,
                    profileId = profileId,
                    request = request,
                    actionError = actionError,
                    loading = loading,
                    dashboard = dashboard,
                    privacy = privacy,
                ),
                content = { Text("Accept") },
            )
            TextButton(
                onClick = actionOnClick@ {
                    // Decline launches a coroutine on the given scope, so the click returns at
                    // once. The response call passes the request id with false, and
                    // runFriendRequestAction gets the same states as Accept.
                    coroutineScope.launch {
                        runFriendRequestAction(
                            action = {
                                client.respondFriendRequest(profileId, request.id, false)
                            },
                            actionError = actionError,
                            coroutineScope = coroutineScope,
                            loading = loading,
                            dashboard = dashboard,
                            privacy = privacy,
                            profileId = profileId,
                            client = client,
                        )
                    }
                    // Ending with Unit makes the lambda's result Unit instead of the Job returned
                    // by launch.
                    Unit
                },
                content = { Text("Decline") },
            )
        }
    }
}
