/*
 * Packs every player, cast, library, account and screen-state reference that closePlayer needs
 * into one object that can be passed as a plain () -> Unit callback. Each call forwards the
 * captured references to closePlayer in one fixed order, so the constructor order here must keep
 * matching closePlayer's parameter list.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableLongState

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioStream

/**
 * Holds State and MutableState holders rather than their values, so closePlayer sees whatever they
 * contain when invoke runs, not what they held when the action was built.
 */
private class ClosePlayerAction(
    private val player: MpvController,
    private val playback: StreamPlaybackEngine,
    private val castState: androidx.compose.runtime.State<CastPlaybackState>,
    private val playingItem: androidx.compose.runtime.MutableState<SavedTitle?>,
    private val library: LibraryManager,
    private val state: androidx.compose.runtime.State<StremioBrowserState>,
    private val accountState: androidx.compose.runtime.State<AccountState?>,
    private val app: StreamForgeApp,
    private val playerOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val pending: androidx.compose.runtime.MutableState<StremioStream?>,
    private val artwork: androidx.compose.runtime.MutableState<String?>,
    private val resumePositionMs: MutableLongState,
    private val autoAdvancedVideoId: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    /**
     * Each call forwards afresh; nothing is remembered between calls.
     */
    override fun invoke() {
        closePlayer(
            player, playback, castState, playingItem, library, state, accountState,
            app, playerOpen, pending, artwork, resumePositionMs, autoAdvancedVideoId
        )
    }
}
