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
        val error = sync.acceptInvite(profileId, notification.id)
        error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        // Cleared whether or not acceptInvite returned an error.
        streamForgeScreenSetSocialBanner(socialBanner, null)
    }
}
