/*
 * Wraps StreamForgeScreen32Action.lambda as a () -> Any object, capturing the coroutine scope,
 * browser state, library manager, social client, notification and library list and passing them on
 * each call.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialNotification
import com.oblafen.streamforge.stremio.StremioBrowserState

class StreamForgeActionLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.State<StremioBrowserState>,
    private val manager: LibraryManager,
    private val socialClient: SocialClient,
    private val notification: SocialNotification,
    private val library: androidx.compose.runtime.MutableState<List<SavedTitle>>
) : () -> Any {
    /**
     * Returns whatever lambda returns, typed only as Any.
     */
    override fun invoke() = StreamForgeScreen32Action.lambda(scope, state, manager, socialClient, notification, library)
}
