/*
 * Wraps opening the profile attached to a friend request as a no-argument click handler that
 * passes the shared scope, client, selection and error states to openProfile.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialFriendRequest
import com.oblafen.streamforge.social.SocialProfileDetails

import kotlinx.coroutines.CoroutineScope

internal class SocialPageOpenProfileAction(
    private val request: SocialFriendRequest,
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Two ids reach openProfile: the page's own profileId and request.profileId, the profile
        // named in the request.
        openProfile(scope, client, profileId, selectedProfile, actionError, request.profileId)
    }
}
