/*
 * Drives the full-screen player and routes every playback action to either the local mpv player or
 * the Cast device, depending on whether a TV is connected. Remembered state holds the panel flags,
 * the subtitle choice (reset for each new track list), the stream proxy and Ask AI fields. Effects
 * open the stream, apply subtitles and style, hand the stream to the TV and read the TV's clock.
 * Those effects feed the layered Box below: video, loading, errors, controls and panels. The
 * top-level helpers send seeks and pauses to the active target, and stopCast and closePlayer save
 * progress to the library before clearing what played.
 */
package com.oblafen.streamforge.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ai.PlayerAiClient
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.BingeMode
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.NextEpisode
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.LocalStreamProxy
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.player.MpvSurfaceView
import com.oblafen.streamforge.player.SubtitleSelection
import com.oblafen.streamforge.player.SubtitleSelection.languageCode
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioSubtitle
import com.oblafen.streamforge.stremio.StremioVideo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * The player: the video (while casting, the TV's clock), the engine's preparing state, a failed start with Retry,
 * the transport, PlaybackStageControls and the panels they open (Ask AI about the scene, episodes, subtitles,
 * subtitle sync, player settings). A remote stream reaches mpv through a LocalStreamProxy; the torrent service's
 * local URL and an offline file are loaded as they are.
 */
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
    onStopCast: () -> Unit,
    onClose: () -> Unit,
) {
    // The application object is passed on only as the download app for PlaybackStageControls.
    val app = LocalContext.current.applicationContext as StreamForgeApp
    // Collecting the cast flow as state recomposes the stage on each emission, so isCasting and
    // every value read from castState stay current.
    val castState = castPlayback.state.collectAsState()
    val isCasting = castState.value.connected
    // Coroutines launched on this scope, such as Ask AI requests and downloads, are cancelled when
    // the stage leaves composition.
    val stageScope = rememberCoroutineScope()
    // Panel flags are plain booleans shared with the controls and panels; more than one can be
    // true at once, and Back closes them in the order of the panels list.
    val showPlayerAi = remember { mutableStateOf(false) }
    val showEpisodes = remember { mutableStateOf(false) }
    val showSubtitles = remember { mutableStateOf(false) }
    val showSubtitleSync = remember { mutableStateOf(false) }
    // The controls start shown; a single tap on the stage toggles them.
    val controlsVisible = remember { mutableStateOf(true) }
    val showPlayerSettings = remember { mutableStateOf(false) }
    // Each title's tracks start from the profile's preferred subtitle languages.
    val preferredSubtitle = remember(subtitleTracks) { SubtitleSelection.pickPreferred(subtitleTracks, preferredSubtitleLanguages) }
    // Keyed on subtitleTracks, so a new track list resets the off flag, language and URL to the
    // preferred pick. With no preferred track the language is empty and the URL null, and the
    // subtitle effect then turns subtitles off.
    val subtitlesOff = remember(subtitleTracks) { mutableStateOf(false) }
    val selectedLanguage = remember(subtitleTracks) { mutableStateOf(preferredSubtitle?.let { languageCode(it.language) }.orEmpty()) }
    val selectedSubtitleUrl = remember(subtitleTracks) { mutableStateOf(preferredSubtitle?.url) }
    // Not keyed, so the timing offset is kept across track lists for as long as the stage stays
    // composed.
    val subtitleDelayMs = remember { mutableLongStateOf(0L) }
    // Seeded once from the parameters; later changes to subtitleScale or subtitleBackground do not
    // reach these copies, which the subtitle size item updates instead.
    val localSubScale = remember { mutableStateOf(subtitleScale) }
    val localSubBg = remember { mutableStateOf(subtitleBackground) }
    // Keyed on streamUrl, so a new stream gets a fresh, empty proxy holder.
    val streamProxy = remember(streamUrl) { mutableStateOf<LocalStreamProxy?>(null) }
    // The open error also resets for each new stream URL.
    val openError = remember(streamUrl) { mutableStateOf<String?>(null) }
    // Retry bumps this counter; being a key of the load effect, it reruns the load even when the
    // URL has not changed.
    val attempt = remember { mutableIntStateOf(0) }
    // The last position read from the TV, with 0 meaning nothing came from a cast; the load effect
    // resumes from it after casting ends.
    val lastCastPositionMs = remember(streamUrl) { mutableLongStateOf(0L) }
    // Set by the AndroidView factory and handed to askPlayerAi.
    val playerSurfaceView = remember { mutableStateOf<MpvSurfaceView?>(null) }
    // The AI fields live only while the stage is composed; they are not keyed, so an answer stays
    // visible when the episode changes.
    val playerAiClient = remember { PlayerAiClient() }
    val playerAiQuestion = remember { mutableStateOf("") }
    val playerAiLoading = remember { mutableStateOf(false) }
    val playerAiError = remember { mutableStateOf<String?>(null) }
    val playerAiAnswer = remember { mutableStateOf<String?>(null) }
    val playerAiContextNote = remember { mutableStateOf<String?>(null) }
    val playerAiSpoilerSafe = remember { mutableStateOf(true) }
    // While casting, position and duration come from the TV; otherwise from the local player, or 0
    // when there is none.
    val positionMs = if (isCasting) castState.value.positionMs else player?.currentPositionMs ?: 0L
    val durationMs = if (isCasting) castState.value.durationMs else player?.durationMs ?: 0L
    // The order here sets Back's priority: Ask AI closes first, then episodes, subtitles, sync and
    // settings.
    val panels = listOf(showPlayerAi, showEpisodes, showSubtitles, showSubtitleSync, showPlayerSettings)

    // Back closes an open panel first, then the player.
    BackHandler { panels.firstOrNull { it.value }?.let { it.value = false } ?: onClose() }
    // Keyed on streamUrl, so the disposer built for the current proxy holder is disposed when the
    // URL changes or the stage leaves composition.
    DisposableEffect(streamUrl) { StreamProxyDisposer(streamProxy) }

    // Local playback starts once there is a stream and no TV takes it; after casting it goes on from the TV's position.
    LaunchedEffect(player, streamUrl, isCasting, attempt.intValue) {
        // Without a stream URL there is nothing to load yet.
        val url = streamUrl ?: return@LaunchedEffect
        // With no player, or while a TV plays the stream, the local player stays idle; the effect
        // runs again when isCasting turns false.
        if (player == null || isCasting) return@LaunchedEffect
        // Example: if the cast clock last read 125000 ms, playback resumes there; if it is 0, the
        // caller's initialPositionMs is used.
        val startMs = lastCastPositionMs.longValue.takeIf { it > 0L } ?: initialPositionMs
        if (url.startsWith("/") || url.startsWith("file:", ignoreCase = true) || url.startsWith("http://127.0.0.1")) {
            player.load(url, startMs)
            return@LaunchedEffect
        }
        // The proxy is recorded as soon as it exists inside the IO block, so that a cancellation
        // still lets this coroutine stop it.
        var startedProxy: LocalStreamProxy? = null
        val (proxy, proxyUrl, failure) = try {
            withContext(Dispatchers.IO) {
                // The result's first part is the proxy, its second the local URL, its third a
                // failure; the upstream probe starts only when a local URL was produced.
                startStreamProxy(url, streamHeaders).also { startedProxy = it.first; if (it.second != null) it.first.probeUpstreamAsync() }
            }
        } catch (e: CancellationException) {
            // When the effect is cancelled (keys changed or the stage left), the half-started
            // proxy is stopped and the cancellation is rethrown so the coroutine still ends.
            startedProxy?.stop()
            throw e
        }
        // A failure returned with the result takes precedence over the proxy's own lastFailure.
        val problem = failure ?: proxy.lastFailure
        // Without a local URL, or with any problem, the new proxy is stopped and the message shows
        // in the error block, which offers Retry.
        if (proxyUrl == null || problem != null) {
            proxy.stop()
            openError.value = "Could not open this stream ($problem). Try again or pick another source."
            return@LaunchedEffect
        }
        // A proxy left from an earlier run for this same URL, such as before a Retry, is stopped
        // before the new one takes its place.
        streamProxy.value?.stop()
        streamProxy.value = proxy
        // mpv reads through the local proxy URL, starting at startMs.
        player.load(proxyUrl, startMs)
        // Back from the TV, where the local player was paused, it plays on.
        if (lastCastPositionMs.longValue > 0L) player.pausePlayback(false)
    }
    // Reruns whenever the chosen URL, the off flag, the player or the cast state changes, so the
    // active target always shows the current choice.
    LaunchedEffect(player, selectedSubtitleUrl.value, subtitlesOff.value, isCasting) {
        val url = selectedSubtitleUrl.value
        when {
            // While casting, both the URL and the off flag go to the TV, and the local player is
            // left alone.
            isCasting -> castPlayback.setActiveSubtitle(url, subtitlesOff.value)
            // An explicit off, or no chosen URL, turns local subtitles off.
            subtitlesOff.value || url == null -> player?.subtitlesOff()
            else -> player?.addAndSelectSubtitle(url, subtitleTracks.firstOrNull { it.url == url }?.id.orEmpty(), selectedLanguage.value)
        }
    }
    // Runs again each time fileLoaded changes and returns until it is true, so speed and subtitle
    // style are applied to each file that loads.
    LaunchedEffect(player, player?.fileLoaded) {
        if (player?.fileLoaded != true) return@LaunchedEffect
        // Speed comes from the parameter, while scale and background come from the local copies
        // the subtitle menu edits.
        player.setSpeed(playbackSpeed.toDouble())
        player.applySubtitleScale(localSubScale.value.toDouble())
        player.setSubtitleColor(subtitleColor)
        player.setSubtitleBackground(localSubBg.value)
    }
    // Casting: the stream goes to the TV from where it plays here (the local player pauses); the TV's clock is read each second.
    LaunchedEffect(isCasting, castState.value.mediaLoaded, streamUrl) {
        // Keyed on mediaLoaded as well, so the stream is sent again whenever the TV reports that
        // it has no media loaded.
        val url = streamUrl
        // Skips the load when not casting, when the TV already has media, or when there is no
        // stream.
        if (!isCasting || castState.value.mediaLoaded || url == null) return@LaunchedEffect
        // The local player is paused before the TV takes over, so both never play at once.
        player?.pausePlayback(true)
        // The TV starts from the local position if it is above 0, else from initialPositionMs, and
        // receives the headers, subtitles, speed and style.
        castPlayback.load(
            url, displayTitle, artwork, player?.currentPositionMs?.takeIf { it > 0L } ?: initialPositionMs, streamHeaders,
            subtitleTracks, selectedSubtitleUrl.value, subtitlesOff.value, playbackSpeed, localSubScale.value, subtitleColor, localSubBg.value,
        )
    }
    // The loop reads the isCasting value this effect started with; when casting ends the key
    // changes and the effect is cancelled at its delay.
    LaunchedEffect(isCasting) {
        while (isCasting) {
            castPlayback.refreshClock()
            // Copying the TV's position each second gives the load effect a place to resume from
            // once casting stops.
            lastCastPositionMs.longValue = castPlayback.state.value.positionMs
            delay(1_000)
        }
    }
    // The next episode: binge AUTO (Pro) goes on by itself at the end, ASK offers it in the last seconds.
    val nextEpisode = remember(episodes, selectedEpisode) { selectedEpisode?.let { NextEpisode.after(episodes, it.id) } }
    // Example: with a duration of 1500000 ms, atEnd turns true from 1499000 ms; an unknown
    // duration of 0 never counts as the end.
    val atEnd = durationMs > 0L && positionMs >= durationMs - 1_000L
    // Keyed on atEnd and nextEpisode, so AUTO advances once per arrival at the end rather than on
    // every recomposition.
    LaunchedEffect(atEnd, nextEpisode) { if (atEnd && bingeMode == BingeMode.AUTO) nextEpisode?.let(onPlayNextEpisode) }
    // Example: with a 20-second prompt and a 1500000 ms duration, the offer appears from 1480000
    // ms on.
    val offerNext = nextEpisode != null && bingeMode == BingeMode.ASK && durationMs > 0L &&
        durationMs - positionMs <= nextEpisodePromptSeconds * 1_000L

    // The first error wins: the caller's stream error, then a proxy open error, then mpv's error,
    // then the cast error (the cast error only while casting).
    val errorText = streamError ?: openError.value ?: player?.lastError ?: castState.value.errorMessage?.takeIf { isCasting }
    // Loading shows while there is no error, no TV, and either no URL yet or no file loaded in
    // mpv.
    val loading = errorText == null && !isCasting && (streamUrl == null || player?.fileLoaded != true)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(doubleTapSeekSeconds, isCasting, player) {
                // A single tap toggles the controls.
                detectTapGestures(
                    onTap = { controlsVisible.value = !controlsVisible.value },
                    // A double tap on the left half goes back, on the right half forward.
                    onDoubleTap = { offset ->
                        val step = if (offset.x < size.width / 2) -doubleTapSeekSeconds else doubleTapSeekSeconds
                        if (isCasting) castPlayback.seekBy(step) else player?.seekBy(step)
                    },
                )
            },
    ) {
        // The surface exists only with a local player; it stays in place while casting, with the
        // artwork drawn over it.
        if (player != null) {
            AndroidView(
                factory = { viewContext -> MpvSurfaceView(viewContext, player).also { playerSurfaceView.value = it } },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The artwork is drawn at 30% opacity behind the loading list and the cast label.
        if (loading || isCasting) {
            AsyncImage(model = artwork, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.3f })
        }
        // The loading list stacks title, spinner, status text and, when progress is above 0, a
        // determinate progress bar.
        if (loading) {
            LazyColumn(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item { MediaTitleItem(displayTitle, selectedEpisode, type)(this) }
                item { CircularProgressIndicator(color = Accent) }
                item { Text(status, color = Color.White, textAlign = TextAlign.Center) }
                if (progress > 0f) item { LinearProgressIndicator(progress = { progress }, color = Accent) }
            }
        }
        // Without a device name the label falls back to TV.
        if (isCasting && errorText == null) {
            Text("Playing on ${castState.value.deviceName ?: "TV"}", Modifier.align(Alignment.Center).padding(top = 120.dp), color = Color.White)
        }
        // The error block is centred; it shows whenever errorText is set, including while casting.
        errorText?.let { error ->
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Playback failed", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retry clears the proxy error, bumps the attempt counter to rerun the load
                    // effect, and passes the current stream to onSelectStream again.
                    Button(onClick = {
                        openError.value = null
                        attempt.intValue++
                        selectedStream?.let(onSelectStream)
                    }) { Text("Retry") }
                    // Other sources is offered only with more than one candidate; it opens the
                    // settings panel, which lists them.
                    if (streamCandidates.size > 1) OutlinedButton(onClick = { showPlayerSettings.value = true }) { Text("Other sources") }
                }
            }
        }
        // Everything in this block hides when a tap turns the controls off.
        if (controlsVisible.value) {
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close player", tint = Color.White) }
                // The episode title is appended after " · " only when an episode is selected.
                Text(
                    listOfNotNull(displayTitle, selectedEpisode?.displayTitle).joinToString(" · "),
                    Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The transport appears only without an error and with something playing, either on
            // the TV or as a loaded local file.
            if (errorText == null && (isCasting || player?.fileLoaded == true)) {
                // The paused state comes from the TV while casting, else from mpv; a missing
                // player counts as not paused.
                val paused = if (isCasting) castState.value.paused else player?.paused == true
                Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                    // These buttons always step 10 seconds, whatever the double-tap step is set
                    // to.
                    IconButton(onClick = { if (isCasting) castPlayback.seekBy(-10) else player?.seekBy(-10) }) {
                        Icon(Icons.Default.Replay10, contentDescription = "Back 10 seconds", tint = Color.White, modifier = Modifier.size(36.dp))
                    }
                    // Passes the opposite of the current paused state, so one button both pauses
                    // and resumes.
                    IconButton(onClick = { pauseActivePlayback(isCasting, castPlayback, player, !paused) }) {
                        Icon(if (paused) Icons.Default.PlayArrow else Icons.Default.Pause, contentDescription = if (paused) "Play" else "Pause", tint = Color.White, modifier = Modifier.size(44.dp))
                    }
                    IconButton(onClick = { if (isCasting) castPlayback.seekBy(10) else player?.seekBy(10) }) {
                        Icon(Icons.Default.Forward10, contentDescription = "Forward 10 seconds", tint = Color.White, modifier = Modifier.size(36.dp))
                    }
                }
            }
            // The bottom bar needs a local player even while casting, since PlaybackStageControls
            // takes it as an argument.
            if (player != null) {
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().background(Color.Black.copy(alpha = 0.55f))) {
                    // The panel flags are shared with the controls, so their buttons open the
                    // panels drawn below in this Box; RD download is offered only for cached
                    // streams.
                    PlaybackStageControls(
                        positionMs, durationMs, isCasting, castPlayback, player, episodes, onEnterPictureInPicture,
                        canRdDownload = isCachedStream, downloadTitle = playingTitle, castUrl = streamUrl, downloadScope = stageScope,
                        downloadApp = app, castRequestHeaders = streamHeaders, onStopCast = onStopCast, showPlayerAi = showPlayerAi,
                        showEpisodes = showEpisodes, showSubtitles = showSubtitles, showSubtitleSync = showSubtitleSync,
                        controlsVisible = controlsVisible, showPlayerSettings = showPlayerSettings,
                    )()
                }
            }
        }
        // The Next episode button is drawn only in ASK mode, within the prompt window.
        if (offerNext) {
            Button(onClick = { nextEpisode?.let(onPlayNextEpisode) }, modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 140.dp)) {
                Text("Next episode · ${nextEpisode?.displayTitle}")
            }
        }

        // Ask AI needs the local player, which is passed to askPlayerAi along with the scene
        // position and subtitles.
        if (showPlayerAi.value && player != null) PlayerPanel("Ask about this scene", onDismiss = { showPlayerAi.value = false }) {
            item { PlaybackTitleLabel(displayTitle, selectedEpisode, positionMs) }
            item { PlaybackStageSpoilerRow(playerAiSpoilerSafe, playerAiAnswer, playerAiContextNote, playerAiError) }
            item { PlaybackAiQuestionField(playerAiQuestion) }
            item {
                // The button is disabled while a request runs or while the question is blank.
                Button(
                    onClick = {
                        askPlayerAi(
                            player, isCasting, positionMs, durationMs, subtitleTracks, stageScope, playerAiQuestion, playerAiLoading,
                            selectedSubtitleUrl, selectedLanguage, playerAiError, playerAiAnswer, playerAiContextNote, hasAskAiPlus,
                            playerAiClient, displayTitle, type, description, selectedEpisode, people, playerSurfaceView, playerAiSpoilerSafe,
                        )
                    },
                    enabled = !playerAiLoading.value && playerAiQuestion.value.isNotBlank(),
                ) { PlaybackStageAskAiLabel(playerAiLoading) }
            }
            // Answer, error and context note each add a list item only when set.
            playerAiAnswer.value?.let { answer -> item { Text(answer) } }
            playerAiError.value?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
            playerAiContextNote.value?.let { note -> item { Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } }
        }
        // Picking an episode closes the panel before reporting the choice.
        if (showEpisodes.value) PlayerPanel("Episodes", onDismiss = { showEpisodes.value = false }) {
            selectedEpisode?.let { selected -> item { Row { with(SelectedEpisodeLabel(selected)) { Content() } } } }
            // Episodes are sorted by season, then episode, with missing numbers counting as 0, so
            // an episode without a season sorts before season 1. Ids serve as keys and must be
            // unique within the list.
            items(episodes.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 })), key = { it.id }) { episode ->
                TextButton(onClick = {
                    showEpisodes.value = false
                    onSelectEpisodeFromPlayer(episode)
                }, modifier = Modifier.fillMaxWidth()) {
                    // The playing episode is shown in the accent colour.
                    Text(episode.displayTitle, Modifier.weight(1f), color = if (episode.id == selectedEpisode?.id) Accent else Color.White)
                    if (isEpisodeWatched(episode.id)) Icon(Icons.Default.CheckCircle, contentDescription = "Watched", tint = Accent)
                }
            }
        }
        // The panel recomputes its grouping from subtitleTracks on each composition.
        if (showSubtitles.value) PlayerPanel("Subtitles", onDismiss = { showSubtitles.value = false }) {
            // Tracks are grouped by normalised language code; tracks whose code is blank are left
            // out of the menu.
            val grouped = subtitleTracks.groupBy { languageCode(it.language) }.filterKeys { it.isNotBlank() }
            val languages = grouped.keys.toList()
            // Only the selected language's tracks are listed; with no language selected the list
            // is empty.
            val tracks = grouped[selectedLanguage.value].orEmpty()
            item { OffSubtitleMenuItem(subtitlesOff, selectedLanguage, selectedSubtitleUrl, showSubtitles).Content() }
            items(languages.size) { index -> LanguageItemContent(languages, subtitleTracks, grouped, subtitlesOff, selectedLanguage, selectedSubtitleUrl)(this, index) }
            items(tracks.size) { index -> SubtitleItemContent(tracks, subtitlesOff, selectedSubtitleUrl, selectedLanguage, showSubtitles)(this, index) }
            item { SubtitleSizeItem(isCasting, castPlayback, subtitleColor, player, onSubtitleStyleChange, localSubScale, localSubBg) }
            item {
                // Timing opens as its own surface, so the subtitle panel closes first.
                TextButton(onClick = {
                    showSubtitles.value = false
                    showSubtitleSync.value = true
                }) { Text("Subtitle timing") }
            }
        }
        // Subtitle sync is a plain bottom surface rather than a PlayerPanel, so it has no title
        // row or close button of its own.
        if (showSubtitleSync.value) {
            Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(), color = Panel) {
                SubtitleSyncContent(subtitleDelayMs, showSubtitleSync, isCasting, castPlayback, player).Content()
            }
        }
        if (showPlayerSettings.value) PlayerPanel("Player settings", onDismiss = { showPlayerSettings.value = false }) {
            // The cast status item is shown only while casting.
            if (isCasting) item { CastPlaybackItem(castState)(this) }
            item {
                Text("Speed", color = Accent, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip counts as selected within 0.01 of the current speed, so a stored 1.25
                    // still matches after float rounding.
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                        FilterChip(
                            selected = abs(playbackSpeed - speed) < 0.01f,
                            onClick = {
                                if (isCasting) castPlayback.setSpeed(speed.toDouble()) else player?.setSpeed(speed.toDouble())
                                onSpeedChange(speed)
                            },
                            label = { Text("${speed}×") },
                        )
                    }
                }
            }
            // Audio and aspect cycling apply only to the local player, so they are hidden while
            // casting.
            if (player != null && !isCasting) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = player::cycleAudio) { AudioTrackLabel(player)(this) }
                    OutlinedButton(onClick = player::cycleAspect) { AspectLabel(player)(this) }
                }
            }
            // The Sources header is added only when there are candidates; the items below list
            // them.
            if (streamCandidates.isNotEmpty()) item { Text("Sources", color = Accent, fontWeight = FontWeight.Bold) }
            items(streamCandidates.size) { index -> StreamSourceItemContent(streamCandidates, selectedStream, onSelectStream, showPlayerSettings)(this, index) }
        }
    }
}

/** A panel of the player over its lower part, with its title and a close button. */
@Composable
private fun BoxScope.PlayerPanel(title: String, onDismiss: () -> Unit, content: LazyListScope.() -> Unit) {
    // The panel covers the lower 72% of the stage, with rounded top corners.
    Surface(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.72f),
        color = Panel,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
    ) {
        Column {
            Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close $title") }
            }
            // The caller's items go into a padded, spaced lazy column below the title row.
            LazyColumn(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

/** One of the player's action buttons, described by [label]; a highlighted one sits on an accent-tinted disc. */
@Composable
internal fun PlayerActionIcon(icon: ImageVector, label: String, tint: Color = Color.White, highlighted: Boolean = false, onClick: () -> Unit) {
    // A highlighted action sits on an accent disc at 18% opacity.
    IconButton(onClick = onClick, modifier = if (highlighted) Modifier.background(Accent.copy(alpha = 0.18f), CircleShape) else Modifier) {
        Icon(icon, contentDescription = label, tint = tint)
    }
}

/** A row of the subtitle menu; the chosen one is ticked. */
@Composable
internal fun SubtitleMenuRow(title: String, isSelected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable; the selected row is bold, in the accent colour and ticked.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = if (isSelected) Accent else Color.White, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
        if (isSelected) Icon(Icons.Default.Check, contentDescription = "Selected", tint = Accent)
    }
}

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatPlaybackTime(ms: Long): String {
    // Negative values are clamped to 0. Example: 3725000 ms is 3725 s, which gives "1:02:05";
    // 65000 ms gives "1:05".
    val seconds = ms.coerceAtLeast(0L) / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Seeks the TV while casting, else the local player. */
internal fun seekPlaybackTo(isCasting: Boolean, castPlayback: CastPlaybackController, player: MpvController?, positionMs: Long) {
    // Only the active target is seeked, and with no player and no cast nothing happens.
    if (isCasting) castPlayback.seekTo(positionMs) else player?.seekTo(positionMs)
}

/** Pauses or resumes the TV while casting, else the local player. */
internal fun pauseActivePlayback(isCasting: Boolean, castPlayback: CastPlaybackController, player: MpvController?, paused: Boolean) {
    // As with seeking, the paused flag goes only to the active target.
    if (isCasting) castPlayback.pause(paused) else player?.pausePlayback(paused)
}

/**
 * Ends the Cast session: how far the TV got is saved to the library, and an open player goes on locally from
 * there (the stage loads the stream again once the session is gone).
 */
internal fun stopCast(
    player: MpvController?,
    castPlayback: CastPlaybackController,
    castState: State<CastPlaybackState>,
    playingItem: MutableState<SavedTitle?>,
    library: LibraryManager,
    state: State<StremioBrowserState>,
    playerOpen: MutableState<Boolean>,
) {
    // The cast state is read once, so the saved position and duration come from a single snapshot.
    val cast = castState.value
    // When nothing is marked as playing, the title from the selected details is saved instead.
    val item = playingItem.value ?: state.value.selectedDetails?.item?.toSavedTitle()
    // Progress is saved only when the TV had media loaded; otherwise its position would not belong
    // to this title.
    if (item != null && cast.mediaLoaded) library.savePlaybackProgress(item, cast.positionMs, cast.durationMs)
    // Once the session stops, isCasting turns false and the open stage's load effect resumes
    // locally from lastCastPositionMs.
    castPlayback.stop()
    // With the player closed nothing goes on locally, and the mini bar's title is done with.
    if (!playerOpen.value) playingItem.value = null
}

/**
 * Closes the player and saves how far the title got (from the TV while casting) into the library, so Continue
 * Watching, history and the next start's resume offer show it. While the TV plays on, the title and stream are
 * kept for the cast mini bar and for opening the player again; otherwise the engine and what played are cleared.
 */
internal fun closePlayer(
    player: MpvController?,
    playback: StreamPlaybackEngine,
    castState: State<CastPlaybackState>,
    playingItem: MutableState<SavedTitle?>,
    library: LibraryManager,
    state: State<StremioBrowserState>,
    accountState: State<AccountState?>,
    app: StreamForgeApp,
    playerOpen: MutableState<Boolean>,
    pending: MutableState<StremioStream?>,
    artwork: MutableState<String?>,
    resumePositionMs: MutableLongState,
    autoAdvancedVideoId: MutableState<String?>,
) {
    // A single snapshot of the cast state is used for both the position and the duration.
    val cast = castState.value
    // The TV's position counts when it has media, else the local player's position, else 0.
    val positionMs = if (cast.mediaLoaded) cast.positionMs else player?.currentPositionMs ?: 0L
    val durationMs = if (cast.mediaLoaded) cast.durationMs else player?.durationMs ?: 0L
    // Progress is saved only when a title is marked as playing.
    playingItem.value?.let { item -> library.savePlaybackProgress(item, positionMs, durationMs) }
    player?.stop()
    playerOpen.value = false
    // The auto-advance marker is cleared on every close, whether or not a TV plays on.
    autoAdvancedVideoId.value = null
    // While the TV still plays, the engine, title, stream, artwork and resume point are kept for
    // the mini bar and for reopening the player.
    if (cast.mediaLoaded) return
    // Without a cast, the engine is cleared along with the title, pending stream and artwork, and
    // the resume position goes back to 0.
    playback.clearPlayback()
    playingItem.value = null
    pending.value = null
    artwork.value = null
    resumePositionMs.longValue = 0L
}
