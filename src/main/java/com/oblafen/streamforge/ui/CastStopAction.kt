/*
 * Packs the arguments needed to stop casting into one object that can be passed wherever a
 * no-argument callback is expected. Each call forwards the same held handles to stopCast.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState

private class CastStopAction(
    private val player: MpvController,
    private val castPlayback: CastPlaybackController,
    private val castState: State<CastPlaybackState>,
    private val playingItem: MutableState<SavedTitle?>,
    private val library: LibraryManager,
    private val browserState: State<StremioBrowserState>,
    private val playerOpen: MutableState<Boolean>
) : () -> Unit {
    /**
     * The state holders themselves are kept, not their values. Each invoke therefore hands
     * stopCast whatever castState, playingItem, browserState and playerOpen hold at the moment of
     * the call.
     */
    override fun invoke() = stopCast(player, castPlayback, castState, playingItem, library, browserState, playerOpen)
}
