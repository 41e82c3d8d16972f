/*
 * Bundles the player, cast controller, cast state, playing title, library, browser state and
 * player-open flag so that stopCast can be passed around as a () -> Unit callback.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState

private class StopCastAction(
    private val player: MpvController,
    private val castPlayback: CastPlaybackController,
    private val castState: androidx.compose.runtime.State<CastPlaybackState>,
    private val playingItem: androidx.compose.runtime.MutableState<SavedTitle?>,
    private val library: LibraryManager,
    private val state: androidx.compose.runtime.State<StremioBrowserState>,
    private val playerOpen: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * Forwards the captured references in stopCast's parameter order, and stopCast reads the state
     * holders when this call runs, not when the object was built.
     */
    override fun invoke() = stopCast(player, castPlayback, castState, playingItem, library, state, playerOpen)
}
