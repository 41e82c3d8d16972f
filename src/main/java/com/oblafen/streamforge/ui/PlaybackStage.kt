package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.BingeMode
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioSubtitle
import com.oblafen.streamforge.stremio.StremioVideo
import androidx.compose.runtime.MutableLongState
import com.oblafen.streamforge.StreamForgeApp

// Placeholder: the player stage and its episode steps come with the player's own issue.
@Composable
internal fun PlaybackStage(
    player: MpvController?,
    title: String,
    displayTitle: String,
    type: String,
    description: String?,
    people: List<String>,
    artwork: String?,
    status: String,
    progress: Float,
    streamError: String?,
    subtitleTracks: List<StremioSubtitle>,
    episodes: List<StremioVideo>,
    selectedEpisode: StremioVideo?,
    isEpisodeWatched: (String) -> Boolean,
    doubleTapSeekSeconds: Int,
    nextEpisodePromptSeconds: Int,
    bingeMode: BingeMode,
    hasAskAiPlus: Boolean,
    isCachedStream: Boolean,
    playingTitle: SavedTitle?,
    playbackSpeed: Float,
    preferredSubtitleLanguages: List<String>,
    subtitleScale: Float,
    subtitleColor: String,
    subtitleBackground: Boolean,
    streamUrl: String?,
    streamHeaders: Map<String, String>,
    castPlayback: CastPlaybackController,
    streamCandidates: List<StremioStream>,
    selectedStream: StremioStream?,
    initialPositionMs: Long,
    onSelectStream: (StremioStream) -> Unit,
    onSelectEpisodeFromPlayer: (StremioVideo) -> Unit,
    onPlayNextEpisode: (StremioVideo) -> Unit,
    onSpeedChange: (Float) -> Unit,
    onSubtitleStyleChange: (Float, String, Boolean) -> Unit,
    onEnterPictureInPicture: () -> Boolean,
    onPreviousEpisode: () -> Unit,
    onNextEpisode: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Player") }
}

// Placeholder: comes with the player's own issue.
internal fun onPreviousEpisode(
    player: MpvController?,
    castPlayback: CastPlaybackController,
    castState: State<CastPlaybackState>,
    playingItem: MutableState<SavedTitle?>,
    library: LibraryManager,
    browserState: State<StremioBrowserState>,
    playerOpen: MutableState<Boolean>,
) {
}

// Placeholder: comes with the player's own issue.
internal fun onNextEpisode(
    player: MpvController?,
    playback: StreamPlaybackEngine,
    castState: State<CastPlaybackState>,
    playingItem: MutableState<SavedTitle?>,
    library: LibraryManager,
    browserState: State<StremioBrowserState>,
    accountState: State<AccountState>,
    app: StreamForgeApp,
    playerOpen: MutableState<Boolean>,
    pending: MutableState<StremioStream?>,
    artwork: MutableState<String?>,
    resumePositionMs: MutableLongState,
    autoAdvancedVideoId: MutableState<String?>,
) {
}
