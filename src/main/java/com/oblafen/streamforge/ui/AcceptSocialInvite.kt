package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.social.CollectionShareSync
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialNotification

internal class AcceptSocialInvite(
    private val library: LibraryManager,
    private val socialClient: SocialClient,
    private val profileId: String,
    private val notification: SocialNotification,
    private val context: Context,
    private val socialBanner: MutableState<SocialNotification?>
) {
    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread. If
     * acceptInvite throws, the banner is left showing.
     */
    suspend fun run() {
        val sync = CollectionShareSync(library, socialClient)
        val error = sync.acceptInvite(profileId, inviteIdFor(socialClient, profileId, notification))
        error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        // Cleared whether or not acceptInvite returned an error.
        streamForgeScreenSetSocialBanner(socialBanner, null)
    }
}

/**
 * The server's id of the invite a notification tells of (accept and decline take it, not the
 * notification's own id): the pending invite from the notification's sender whose collection the
 * message names.
 */
internal suspend fun inviteIdFor(socialClient: SocialClient, profileId: String, notification: SocialNotification): String =
    socialClient.loadCollectionInvites(profileId).value.orEmpty().firstOrNull {
        it.ownerProfileId == notification.actorProfileId && notification.message.contains(it.collectionName)
    }?.id ?: notification.id
