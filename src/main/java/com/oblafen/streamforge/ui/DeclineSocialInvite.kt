/*
 * Declines a collection invite for a profile, then clears the in-app social banner.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.social.CollectionShareSync
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialNotification

internal class DeclineSocialInvite(
    private val library: LibraryManager,
    private val socialClient: SocialClient,
    private val profileId: String,
    private val notification: SocialNotification,
    private val socialBanner: MutableState<SocialNotification?>
) {
    suspend fun run() {
        val sync = CollectionShareSync(library, socialClient)
        // The server invite id comes from inviteIdFor. It is the pending invite from the
        // notification's sender whose collection name the message contains, or else the
        // notification's own id.
        sync.declineInvite(profileId, inviteIdFor(socialClient, profileId, notification))
        // The banner is cleared after the decline call returns. Its result is ignored, so unlike
        // accept no error is shown.
        streamForgeScreenSetSocialBanner(socialBanner, null)
    }
}
