package com.oblafen.streamforge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState

// Placeholder, draws nothing: the cast mini bar comes with the player's own issue.
@Composable
internal fun CastMiniBar(
    title: String,
    deviceName: String?,
    paused: Boolean,
    artwork: String?,
    modifier: Modifier,
    onExpand: () -> Unit,
    onSeekBack: () -> Unit,
    onTogglePause: () -> Unit,
    onSeekForward: () -> Unit,
    onStop: () -> Unit,
) {
}

// Placeholder: comes with the player's own issue.
internal fun onStopCast(
    player: MpvController?,
    castPlayback: CastPlaybackController,
    castState: State<CastPlaybackState>,
    playingItem: MutableState<SavedTitle?>,
    library: LibraryManager,
    browserState: State<StremioBrowserState>,
    playerOpen: MutableState<Boolean>,
) {
}
