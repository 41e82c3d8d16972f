package com.oblafen.streamforge.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.update.AppUpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The job resolving the current HTTP source, if one is still being resolved. */
private var pluginResolveJob: Job? = null

/**
 * The signed-in TV screen: holds the screen's state (destination, player session, pending stream, resume
 * position, errors) and draws TvScreenSurface, whose content picks the player stage, the preparing screen, a
 * title's details or the navigation rail with its destination.
 */
@Composable
fun StreamForgeTvScreen(
    stremio: StremioClient,
    libraryManager: LibraryManager,
    accountManager: AccountManager,
    updateManager: AppUpdateManager,
) {
    val context = LocalContext.current
    val playbackEngine = (context.applicationContext as StreamForgeApp).streamPlaybackEngine
    val player = remember(context) { MpvController(context) }
    DisposableEffect(player) { PlayerDisposer(player) }
    val browser = stremio.state.collectAsState()
    val library = libraryManager.state.collectAsState()
    val playbackState = playbackEngine.state.collectAsState()
    val resumePositionMs = remember { mutableLongStateOf(0L) }
    val pendingStream = remember { mutableStateOf<StremioStream?>(null) }
    val playingItem = remember { mutableStateOf<SavedTitle?>(null) }
    val playerSessionOpen = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val autoSubtitleUrl = remember { mutableStateOf<String?>(null) }
    val destination = remember { mutableStateOf(TvDestination.FOR_YOU) }
    val scope = rememberCoroutineScope()
    val accountBridge = remember(context, libraryManager) { LibraryAccountBridge(context.applicationContext, libraryManager) }
    val aiItems = remember { mutableStateOf(emptyList<StremioMetaItem>()) }
    val aiLoading = remember { mutableStateOf(false) }
    TvScreenSurface(
        playerSessionOpen.value,
        playbackState.value.streamUrl,
        player,
        libraryManager,
        playbackEngine,
        browser,
        library,
        stremio,
        resumePositionMs,
        pendingStream,
        playingItem,
        playerSessionOpen,
        playbackError,
        autoSubtitleUrl,
        playbackState,
        destination,
        accountManager,
        updateManager,
        scope,
        accountBridge,
        aiItems,
        aiLoading,
    )()
}

/** Opens a title's details; a leftover playback error is dropped first. */
internal fun openMeta(stremio: StremioClient, playbackError: MutableState<String?>, meta: StremioMetaItem) {
    playbackError.value = null
    stremio.loadDetails(meta)
}

/** Opens a saved title's details, at the episode it was saved with. */
internal fun openSaved(stremio: StremioClient, playbackError: MutableState<String?>, title: SavedTitle) {
    playbackError.value = null
    stremio.loadDetails(title.toMetaItem(), preferredVideoId = title.videoId)
}

/**
 * Starts a chosen stream: the title (and episode) being played and its resume position are kept, the stream is
 * pending and the player opens. A magnet goes to the playback engine's torrent service (the preparing screen shows
 * its progress); an HTTP source is resolved with its request headers first (resolveTvPluginStream) and then played
 * directly. A source with nothing to play stays on the details with the error.
 */
internal fun playStream(
    stremio: StremioClient,
    playbackEngine: StreamPlaybackEngine,
    playbackError: MutableState<String?>,
    browser: State<StremioBrowserState>,
    library: State<LibraryState>,
    libraryManager: LibraryManager,
    resumePositionMs: MutableLongState,
    pendingStream: MutableState<StremioStream?>,
    playingItem: MutableState<SavedTitle?>,
    autoSubtitleUrl: MutableState<String?>,
    playerSessionOpen: MutableState<Boolean>,
    stream: StremioStream,
) {
    val input = (stream.pluginDirectUrl ?: stream.playableInput)?.trim()
    if (input.isNullOrEmpty()) {
        playbackError.value = "This source has nothing to play. Choose another one."
        return
    }
    playbackError.value = null
    val details = browser.value.selectedDetails
    val video = browser.value.selectedVideo
    playingItem.value = details?.item?.let { item ->
        item.toSavedTitle().copy(videoId = video?.id, videoTitle = video?.title, season = video?.season, episode = video?.episode)
    }
    resumePositionMs.longValue = details?.item?.let { libraryManager.resumeFor(it.id, it.type, video?.id) }
        ?.let { libraryManager.usableResumePositionMs(it.playbackPositionMs, it.durationMs) } ?: 0L
    val languages = library.value.preferredSubtitleLanguages
    autoSubtitleUrl.value = browser.value.subtitles.firstOrNull { subtitle ->
        languages.any { it.equals(subtitle.language, true) || it.take(2).equals(subtitle.language.take(2), true) }
    }?.url
    pendingStream.value = stream
    playerSessionOpen.value = true
    stremio.refreshSubtitlesForStream(stream)
    pluginResolveJob?.cancel()
    pluginResolveJob = null
    if (stream.isMagnet) {
        playbackEngine.processInput(input)
        return
    }
    pluginResolveJob = MainScope().launch {
        resolveTvPluginStream(stream)
            .onSuccess { resolved ->
                if (!isActive) return@onSuccess
                pendingStream.value = stream.copy(pluginRequestHeaders = resolved.requestHeaders)
                playbackEngine.playDirectUrl(resolved.url)
            }
            .onFailure { if (isActive) playbackError.value = it.message }
    }
}

/**
 * Ends the player session: the position reached is saved to the title's history (Continue Watching, watched), the
 * engine and the player stop, and the pending stream, resume position, subtitle and error are cleared.
 */
internal fun closePlayer(
    playbackEngine: StreamPlaybackEngine,
    player: MpvController,
    playingItem: MutableState<SavedTitle?>,
    libraryManager: LibraryManager,
    playerSessionOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    pendingStream: MutableState<StremioStream?>,
    resumePositionMs: MutableLongState,
    autoSubtitleUrl: MutableState<String?>,
) {
    playingItem.value?.let { item ->
        if (player.durationMs > 0L) libraryManager.savePlaybackProgress(item, player.currentPositionMs, player.durationMs)
    }
    pluginResolveJob?.cancel()
    pluginResolveJob = null
    player.stop()
    playbackEngine.clearPlayback()
    playingItem.value = null
    pendingStream.value = null
    resumePositionMs.longValue = 0L
    autoSubtitleUrl.value = null
    playbackError.value = null
    playerSessionOpen.value = false
}
