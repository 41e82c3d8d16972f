/*
 * A no-argument click handler that opens the profile of one summarized person by forwarding the
 * captured scope, client, profileId and both result states to openProfile.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialProfileDetails
import com.oblafen.streamforge.social.SocialProfileSummary
import kotlinx.coroutines.CoroutineScope

class OpenProfileAction(
    private val person: SocialProfileSummary,
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The person's id is passed as a separate argument from profileId, and it is read from the
        // captured summary each time the handler runs.
        openProfile(scope, client, profileId, selectedProfile, actionError, person.id)
    }
}
