/*
 * Drives a Google Cast receiver for TV playback and publishes its connection, position, pause,
 * speed, title and artwork as a StateFlow. A SessionManagerListener and a RemoteMediaClient
 * callback attach to the shared CastSession, and each status update refreshes the clock. load
 * prepares the stream through the bridge and subtitle copies through the host, then sends a
 * MediaLoadRequest; when the same load key is already playing, it only re-applies tracks, style
 * and speed. The stopping flag set by stop blocks controls and re-attachment until onSessionEnded
 * or a two-second fallback clears it. bind must run first, because without a SessionManager every
 * load fails. The now-playing title and artwork are kept in SharedPreferences so that re-attaching
 * can restore them.
 */
package com.oblafen.streamforge.cast

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.stremio.StremioSubtitle
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** App-wide Google Cast control for TV playback. */
class CastPlaybackController {
    /**
     * Every write goes through update with copy, so each writer changes only its own fields and
     * keeps the rest.
     */
    private val _state = MutableStateFlow(CastPlaybackState())
    val state: StateFlow<CastPlaybackState> = _state.asStateFlow()
    /**
     * SupervisorJob keeps a failed stop job from cancelling the recovery poll, and Main.immediate
     * runs launched work on the main thread, inline when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val bridge = CastStreamBridge()
    private var sessionManager: SessionManager? = null
    private var remoteClient: RemoteMediaClient? = null
    /**
     * Built from the trimmed URL, the title and the published subtitle URLs of the last sent load.
     * It is nulled on stop and disconnect so the next load is always sent.
     */
    private var lastLoadKey: String? = null
    /**
     * Set after each load; the next status update that reports a media session re-sends the
     * remembered track selection and style, then clears it.
     */
    private var pendingTrackApply = false
    private var recoverJob: Job? = null
    private var stopJob: Job? = null
    private var appContext: Context? = null
    private var subtitleHost: CastSubtitleHost? = null
    /**
     * Published tracks that active IDs are matched against; these may be hosted, delay-shifted
     * copies of lastSourceTracks.
     */
    private var lastTracks: List<CastSubtitleTrack> = emptyList()
    /**
     * Unshifted tracks from the planner, republished whenever the subtitle delay changes.
     */
    private var lastSourceTracks: List<CastSubtitleTrack> = emptyList()
    /**
     * Trimmed URL plus title; a change resets the subtitle delay, so an offset survives only
     * reloads of the same video.
     */
    private var lastVideoKey: String? = null
    private var lastSubtitleDelayMs = 0L
    private var lastSelectedSubtitleUrl: String? = null
    private var lastSubtitlesOff = false

    /** True after the user stops playback — until this session fully ends. */
    @Volatile
    var stopping = false
        private set
    private var lastSubtitleScale = 1.0f
    private var lastSubtitleColor = "#FFFFFF"
    private var lastSubtitleBackground = false

    /**
     * Starting, ending, resuming and suspended events are ignored; only start, resume, failure and
     * end change state.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            attachRemote(session, "session started")
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            CrashLogger.log("Cast session start failed: $error")
            _state.update { it.copy(connected = false, errorMessage = "Could not connect to the TV") }
        }
        override fun onSessionEnding(session: CastSession) = Unit
        // Cancels any pending stop fallback first, so it cannot clear state a second time after
        // this handler has already done so.
        override fun onSessionEnded(session: CastSession, error: Int) {
            CrashLogger.log("Cast session ended: $error")
            stopJob?.cancel()
            stopLanServices()
            clearDisconnectedState()
            stopping = false
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            attachRemote(session, "session resumed")
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            CrashLogger.log("Cast session resume failed: $error")
        }
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    /**
     * Runs on every receiver status and metadata change, keeping the StateFlow and the now-playing
     * info in step with the TV.
     */
    private val statusCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            refreshClock()
            // The pending re-apply waits until the receiver reports a media session, so the
            // selection is sent to loaded media.
            if (pendingTrackApply) {
                val client = remoteClient
                if (client != null && client.hasMediaSession()) {
                    pendingTrackApply = false
                    applyActiveTracks(lastSelectedSubtitleUrl, lastSubtitlesOff)
                    applySubtitleStyle(lastSubtitleScale, lastSubtitleColor, lastSubtitleBackground)
                }
            }
        }

        override fun onMetadataUpdated() {
            refreshClock()
            restoreNowPlayingFromReceiver(remoteClient)
        }
    }

    /** Register listeners and pick up an active TV session. */
    fun bind(context: Context) {
        // The application context is kept so that prefs and the playback service never hold an
        // Activity.
        appContext = context.applicationContext
        if (subtitleHost == null) {
            subtitleHost = CastSubtitleHost(context.applicationContext)
        }
        // A repeat bind only resyncs; listeners and the poll are registered once per
        // SessionManager.
        if (sessionManager != null) {
            syncFromReceiver()
            return
        }
        // If the shared CastContext cannot be obtained, the error is logged and bind returns with
        // no manager, so load later fails with "Choose a Cast device first".
        val manager = runCatching {
            CastContext.getSharedInstance(context.applicationContext).sessionManager
        }.onFailure { error ->
            CrashLogger.log("Cast unavailable: ${error.javaClass.simpleName}: ${error.message}")
        }.getOrNull() ?: return
        sessionManager = manager
        manager.addSessionManagerListener(sessionListener, CastSession::class.java)
        manager.currentCastSession?.let { attachRemote(it, "existing session") }
        // Starting 3 s after bind, polls every 3 s and resyncs while disconnected and not
        // stopping; it runs until unbind cancels it.
        if (recoverJob == null) {
            recoverJob = scope.launch {
                delay(RECOVER_POLL_MS)
                while (true) {
                    if (!stopping && !_state.value.connected) {
                        syncFromReceiver()
                    }
                    delay(RECOVER_POLL_MS)
                }
            }
        }
    }

    /**
     * Cancels the poll, removes the listener and drops the remote callback; LAN services and saved
     * now-playing are left as they are.
     */
    fun unbind() {
        recoverJob?.cancel()
        recoverJob = null
        sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        detachRemote()
        sessionManager = null
    }

    /** Re-assert connected UI + keep the in-app mini-bar alive. */
    fun syncFromReceiver() {
        // Ignored while stopping so that a stop in flight is not undone by re-attaching.
        if (stopping) return
        val session = sessionManager?.currentCastSession ?: return
        val client = session.remoteMediaClient
        val hasMedia = client?.hasMediaSession() == true
        // Attaches when already shown as connected, or when the policy says the mini-bar should
        // come back for this media state.
        if (_state.value.connected || CastSessionPolicy.shouldRestoreMiniBar(true, hasMedia, stopping)) {
            attachRemote(session, "receiver sync")
        }
    }

    /**
     * Returns a failed Result with a user-facing message when there is no session, the URL is not
     * castable or the remote client is missing; the message is also put into state.
     */
    fun load(
        url: String,
        title: String,
        artwork: String?,
        positionMs: Long,
        requestHeaders: Map<String, String>,
        subtitles: List<StremioSubtitle>,
        selectedSubtitleUrl: String?,
        subtitlesOff: Boolean,
        playbackSpeed: Float,
        subtitleScale: Float,
        subtitleColor: String,
        subtitleBackground: Boolean,
    ): Result<Unit> = runCatching {
        val session = sessionManager?.currentCastSession
            ?: error("Choose a Cast device first")
        check(CastMediaPlanner.canCastUrl(url)) {
            "This source can't play on the TV. Pick a direct or RD+ source."
        }
        // A new cast while a stop is in flight cancels that stop job and clears the load key, so
        // the load below is always sent.
        if (stopping) {
            // A new cast replaces the stop still in flight, so its session end and LAN shutdown
            // must not run.
            stopJob?.cancel()
            lastLoadKey = null
        }
        stopping = false
        lastSubtitleScale = subtitleScale
        lastSubtitleColor = subtitleColor
        lastSubtitleBackground = subtitleBackground
        val videoKey = "${url.trim()}|$title"
        if (videoKey != lastVideoKey) {
            lastSubtitleDelayMs = 0L
            lastVideoKey = videoKey
        }
        lastSourceTracks = CastMediaPlanner.subtitleTracks(subtitles)
        // Without a host, the planner's tracks are used as they are, with no delay shift applied.
        val publishedSubs = subtitleHost?.publish(lastSourceTracks, lastSubtitleDelayMs)
            ?: lastSourceTracks

        // Same stream, title and published subtitle URLs produce the same key; a new delay
        // republishes different copies and therefore forces a full load.
        val loadKey = listOf(
            url.trim(),
            title,
            publishedSubs.joinToString { it.url },
        ).joinToString("|")
        val client = remoteClient
        // Nothing new to send, so only selection, style and speed are pushed to the media already
        // playing.
        if (loadKey == lastLoadKey && client != null && client.hasMediaSession()) {
            applyActiveTracks(selectedSubtitleUrl, subtitlesOff)
            applySubtitleStyle(subtitleScale, subtitleColor, subtitleBackground)
            setSpeed(playbackSpeed.toDouble())
            return@runCatching
        }

        // The URL the receiver will fetch; the log below reports viaProxy when it differs from the
        // trimmed source URL.
        val castStreamUrl = bridge.prepare(url, requestHeaders)

        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            if (!artwork.isNullOrBlank()) addImage(WebImage(Uri.parse(artwork)))
        }
        val tracks = publishedSubs.map { track ->
            MediaTrack.Builder(track.id, MediaTrack.TYPE_TEXT)
                .setContentId(track.contentId)
                .setContentType(track.contentType)
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setName(track.name)
                .setLanguage(track.language)
                .build()
        }

        val mediaInfo = MediaInfo.Builder(castStreamUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(CastMediaPlanner.videoContentType(url))
            .setMetadata(metadata)
            .setMediaTracks(tracks)
            .build()

        val remote = session.remoteMediaClient
            ?: error("Cast session is not ready")
        // Chosen by matching the selected URL against the published tracks, or none when subtitles
        // are off.
        val activeIds = CastMediaPlanner.activeTrackIds(
            publishedSubs, selectedSubtitleUrl, subtitlesOff,
        )
        // Playback rate is clamped to 0.5–2.0, so a requested 3.0 loads at 2.0; a negative start
        // position becomes 0.
        remote.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setCurrentTime(positionMs.coerceAtLeast(0L))
                .setAutoplay(true)
                .setPlaybackRate(playbackSpeed.toDouble().coerceIn(0.5, 2.0))
                .setActiveTrackIds(activeIds)
                .build(),
        )

        // Remembered so that pending re-apply, delay reloads and duplicate-load checks use what
        // was just sent.
        lastTracks = publishedSubs
        lastLoadKey = loadKey
        lastSelectedSubtitleUrl = selectedSubtitleUrl
        lastSubtitlesOff = subtitlesOff
        pendingTrackApply = true
        persistNowPlaying(title, artwork)
        // Style is also sent now, and sent again when the pending re-apply fires.
        applySubtitleStyle(subtitleScale, subtitleColor, subtitleBackground)

        _state.update {
            it.copy(
                connected = true,
                deviceName = session.castDevice?.friendlyName,
                paused = false,
                playbackSpeed = playbackSpeed,
                mediaLoaded = true,
                errorMessage = null,
                title = title,
                artwork = artwork,
            )
        }
        // Starts the playback service after each successful load.
        appContext?.let { CastPlaybackService.start(it) }
        CrashLogger.log(
            "Cast media loaded device=${session.castDevice?.friendlyName} " +
                "tracks=${publishedSubs.size} viaProxy=${castStreamUrl != url.trim()} " +
                "subsHosted=${publishedSubs.any { it.contentId != it.url }}",
        )
    }.onFailure { error ->
        CrashLogger.log("Cast media load failed: ${error.javaClass.simpleName}: ${error.message}")
        // Only the error message changes; the connection fields stay as they were.
        _state.update { it.copy(errorMessage = error.message) }
    }

    /**
     * Chooses play or pause from the last polled paused flag, which refreshClock derives from the
     * receiver.
     */
    fun togglePause() {
        if (stopping) return
        val client = remoteClient ?: return
        if (_state.value.paused) client.play() else client.pause()
    }

    fun pause(paused: Boolean) {
        if (stopping) return
        // Pause is always passed through, but play is honoured only when the policy agrees for the
        // current connection and media state.
        if (!paused && !CastSessionPolicy.shouldHonorPlayCommand(
                connected = _state.value.connected,
                stopping = stopping,
                mediaLoaded = _state.value.mediaLoaded,
            )
        ) {
            return
        }
        val client = remoteClient ?: return
        if (paused) client.pause() else client.play()
    }

    fun seekTo(positionMs: Long) {
        if (stopping) return
        val client = remoteClient ?: return
        val duration = _state.value.durationMs
        // A duration of 0 means unknown, so only the lower bound applies; with 600000 ms known,
        // 700000 becomes 600000 and -5000 becomes 0.
        val clamped = positionMs.coerceIn(0L, if (duration <= 0L) Long.MAX_VALUE else duration)
        client.seek(
            MediaSeekOptions.Builder()
                .setPosition(clamped)
                .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                .build(),
        )
    }

    fun seekBy(seconds: Int) {
        // Uses the last polled position, so at 90000 ms, -10 seeks to 80000 ms.
        seekTo(_state.value.positionMs + seconds * 1000L)
    }

    fun setSpeed(speed: Double) {
        if (stopping) return
        // State takes the clamped speed even when no remote client is attached.
        val clamped = speed.coerceIn(0.5, 2.0)
        remoteClient?.setPlaybackRate(clamped)
        _state.update { it.copy(playbackSpeed = clamped.toFloat()) }
    }

    fun setActiveSubtitle(url: String?, subtitlesOff: Boolean) {
        // Skips resending when both the URL and the off flag match what was last applied.
        if (url == lastSelectedSubtitleUrl && subtitlesOff == lastSubtitlesOff) return
        applyActiveTracks(url, subtitlesOff)
    }

    fun applySubtitleStyle(scale: Float, color: String, background: Boolean) {
        // Stored before building the style so that later reloads and pending re-applies reuse
        // these values.
        lastSubtitleScale = scale
        lastSubtitleColor = color
        lastSubtitleBackground = background
        val style = TextTrackStyle().apply {
            setFontScale(scale.coerceIn(0.6f, 2.5f))
            setForegroundColor(CastMediaPlanner.argbFromHex(color))
            // The background is black with alpha 0x99 when enabled, otherwise transparent; font
            // scale is held within 0.6–2.5.
            setBackgroundColor(if (background) CastMediaPlanner.argbFromHex("#000000", 0x99) else Color.TRANSPARENT)
            setEdgeType(TextTrackStyle.EDGE_TYPE_DROP_SHADOW)
            setEdgeColor(CastMediaPlanner.argbFromHex("#000000"))
            setFontGenericFamily(TextTrackStyle.FONT_FAMILY_SANS_SERIF)
        }
        remoteClient?.setTextTrackStyle(style)
    }

    /** TV subtitle timing via re-published, shifted subtitle copies. */
    fun setSubtitleDelay(delayMs: Long) {
        if (stopping) return
        // Held to ±30 s, so -45000 becomes -30000.
        val clamped = delayMs.coerceIn(-30_000L, 30_000L)
        // An unchanged delay returns early only when tracks are loaded; with none, the value is
        // still recorded.
        if (clamped == lastSubtitleDelayMs && lastTracks.isNotEmpty()) return
        lastSubtitleDelayMs = clamped
        // With no source tracks, the delay is only stored and applied by the next load's publish.
        if (lastSourceTracks.isEmpty()) return
        val tracks = subtitleHost?.publish(lastSourceTracks, clamped) ?: lastSourceTracks
        lastTracks = tracks
        reloadCurrentWithTracks(tracks)
        CrashLogger.log("Cast subtitle delay=${clamped}ms")
    }

    fun stop() {
        // A repeat stop while one is in flight does nothing.
        if (stopping) {
            return
        }
        stopping = true
        CrashLogger.log("Cast stop requested")
        appContext?.let { CastPlaybackService.stop(it) }
        // Paused is shown at once, before the receiver confirms anything.
        _state.update { it.copy(paused = true) }
        stopJob?.cancel()
        stopJob = scope.launch {
            val client = remoteClient
            // Each receiver call is wrapped, so a failure in pause or stop does not prevent the
            // session end below.
            runCatching { client?.pause() }
            val result = runCatching { client?.stop() }.getOrNull()
            if (result != null) {
                // The stop request's await blocks for up to 2 s, so it runs on the IO dispatcher
                // rather than on main.
                withContext(Dispatchers.IO) {
                    runCatching { result.await(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
                }
            }
            // Ends the session and asks the receiver to stop casting; onSessionEnded normally
            // clears state and resets stopping.
            runCatching { sessionManager?.endCurrentSession(true) }
            stopLanServices()
            lastLoadKey = null
            // Fallback if onSessionEnded doesn't fire.
            delay(SESSION_END_GRACE_MS)
            if (stopping) {
                CrashLogger.log("Cast stop fallback: session did not end in time")
                clearDisconnectedState()
                stopping = false
            }
        }
    }

    /**
     * Marks the state connected whenever a remote client exists and the controller is not
     * stopping.
     */
    fun refreshClock() {
        if (stopping) return
        val client = remoteClient ?: return
        val status = client.mediaStatus
        val duration = client.streamDuration
        val position = client.approximateStreamPosition
        // Any state other than PLAYING counts as paused, including buffering and a null status.
        val paused = status?.playerState != MediaStatus.PLAYER_STATE_PLAYING
        val hasMedia = client.hasMediaSession()
        val rate = status?.playbackRate?.toFloat()

        restoreNowPlayingFromReceiver(client)

        _state.update { current ->
            current.copy(
                connected = true,
                positionMs = position.coerceAtLeast(0L),
                durationMs = if (duration <= 0L) 0L else duration,
                paused = paused,
                mediaLoaded = hasMedia,
                playbackSpeed = if (rate != null && rate > 0f) rate else current.playbackSpeed,
            )
        }
    }

    /**
     * Reloads the current media with new subtitle tracks, reusing the receiver's content ID
     * instead of preparing the stream again; a missing session, client, media info or blank
     * content ID aborts it.
     */
    private fun reloadCurrentWithTracks(tracks: List<CastSubtitleTrack>) {
        val session = sessionManager?.currentCastSession ?: return
        val client = remoteClient ?: session.remoteMediaClient ?: return
        val info = client.mediaInfo ?: return
        val contentId = info.contentId.orEmpty()
        if (contentId.isBlank()) return
        val mediaTracks = tracks.map { track ->
            MediaTrack.Builder(track.id, MediaTrack.TYPE_TEXT)
                .setContentId(track.contentId)
                .setContentType(track.contentType)
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setName(track.name)
                .setLanguage(track.language)
                .build()
        }
        val rebuilt = MediaInfo.Builder(contentId)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(info.contentType ?: "video/mp4")
            .setMetadata(info.metadata)
            .setMediaTracks(mediaTracks)
            .build()
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(rebuilt)
                .setCurrentTime(client.approximateStreamPosition.coerceAtLeast(0L))
                .setAutoplay(!_state.value.paused)
                .setPlaybackRate(_state.value.playbackSpeed.toDouble().coerceIn(0.5, 2.0))
                .setActiveTrackIds(
                    CastMediaPlanner.activeTrackIds(
                        tracks, lastSelectedSubtitleUrl, lastSubtitlesOff,
                    ),
                )
                .build(),
        )
        pendingTrackApply = true
        applySubtitleStyle(lastSubtitleScale, lastSubtitleColor, lastSubtitleBackground)
    }

    /**
     * Records the choice before sending it, so a later pending re-apply or reload repeats it.
     */
    private fun applyActiveTracks(selectedSubtitleUrl: String?, subtitlesOff: Boolean) {
        lastSelectedSubtitleUrl = selectedSubtitleUrl
        lastSubtitlesOff = subtitlesOff
        val activeIds = CastMediaPlanner.activeTrackIds(lastTracks, selectedSubtitleUrl, subtitlesOff)
        remoteClient?.setActiveMediaTracks(activeIds)
    }

    /**
     * Ignored while stopping; otherwise it swaps the callback onto the session's client and
     * restores the title and artwork.
     */
    private fun attachRemote(session: CastSession, reason: String) {
        if (stopping) {
            CrashLogger.log("Cast attach ignored while stopping ($reason)")
            return
        }
        // Detaching first stops the callback from being registered twice on the same client.
        detachRemote()
        remoteClient = session.remoteMediaClient?.also { it.registerCallback(statusCallback) }
        val (title, artwork) = nowPlayingFromReceiver(remoteClient)
        // A blank title is treated as absent, so the current state title and the saved prefs stay.
        val safeTitle = title?.takeIf { it.isNotBlank() }
        if (!safeTitle.isNullOrBlank()) {
            persistNowPlaying(safeTitle, artwork)
        }
        _state.update {
            it.copy(
                connected = true,
                deviceName = session.castDevice?.friendlyName,
                errorMessage = null,
                title = safeTitle ?: it.title,
                artwork = artwork ?: it.artwork,
            )
        }
        // Pulls position, pause and speed right away instead of waiting for the next status
        // update.
        refreshClock()
        appContext?.let { CastPlaybackService.start(it) }
        CrashLogger.log(
            "Cast remote attached after $reason loaded=${remoteClient?.hasMediaSession() == true} " +
                "title=${_state.value.title}",
        )
    }

    private fun detachRemote() {
        remoteClient?.unregisterCallback(statusCallback)
        remoteClient = null
    }

    /**
     * Errors from the subtitle host's stop are swallowed; the bridge stop is called directly.
     */
    private fun stopLanServices() {
        bridge.stop()
        subtitleHost?.let { runCatching { it.stop() } }
    }

    /**
     * Resets everything tied to the ended session, including the delay and saved now-playing, and
     * stops the playback service.
     */
    private fun clearDisconnectedState() {
        detachRemote()
        lastLoadKey = null
        lastVideoKey = null
        lastSubtitleDelayMs = 0L
        lastSourceTracks = emptyList()
        lastTracks = emptyList()
        clearNowPlaying()
        _state.update {
            it.copy(
                connected = false,
                deviceName = null,
                mediaLoaded = false,
                paused = true,
                title = "",
                artwork = null,
            )
        }
        appContext?.let { CastPlaybackService.stop(it) }
    }

    /**
     * Reads the receiver's title and first image URL and lets the policy combine them with the
     * saved values.
     */
    private fun nowPlayingFromReceiver(client: RemoteMediaClient?): Pair<String?, String?> {
        val metadata = client?.mediaInfo?.metadata
        val receiverTitle = metadata?.getString(MediaMetadata.KEY_TITLE)
        val receiverArtwork = metadata?.images?.firstOrNull()?.url?.toString()
        return CastSessionPolicy.restoreNowPlaying(
            receiverTitle = receiverTitle,
            receiverArtwork = receiverArtwork,
            savedTitle = savedTitle(),
            savedArtwork = savedArtwork(),
        )
    }

    private fun restoreNowPlayingFromReceiver(client: RemoteMediaClient?) {
        val (title, artwork) = nowPlayingFromReceiver(client)
        // When neither a title nor artwork resolves, state and prefs stay untouched.
        if (title.isNullOrBlank() && artwork.isNullOrBlank()) return
        if (!title.isNullOrBlank()) {
            persistNowPlaying(title, artwork)
        }

        _state.update {
            it.copy(
                title = if (title.isNullOrBlank()) it.title else title,
                artwork = artwork ?: it.artwork,
            )
        }
    }

    /**
     * Null before bind, so the persistence helpers then do nothing and the saved readers return
     * null.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A null artwork is stored as an empty string, which savedArtwork turns back into null.
     */
    private fun persistNowPlaying(title: String?, artwork: String?) {
        prefs()?.edit()
            ?.putString(KEY_TITLE, title)
            ?.putString(KEY_ARTWORK, artwork.orEmpty())
            ?.apply()
    }

    private fun savedTitle(): String? =
        prefs()?.getString(KEY_TITLE, "")?.takeIf { it.isNotBlank() }

    private fun savedArtwork(): String? =
        prefs()?.getString(KEY_ARTWORK, "")?.takeIf { it.isNotBlank() }

    private fun clearNowPlaying() {
        // Clears the whole file, which holds only these two now-playing keys.
        prefs()?.edit()?.clear()?.apply()
    }

    companion object {
        private const val PREFS = "cinemize_cast_now_playing"
        private const val KEY_TITLE = "title"
        private const val KEY_ARTWORK = "artwork"
        /**
         * Grace period after endCurrentSession before the stop fallback clears state.
         */
        private const val SESSION_END_GRACE_MS = 2_000L
        /**
         * Longest time the stop job waits for the receiver's stop request.
         */
        private const val STOP_TIMEOUT_MS = 2_000L
        /**
         * Interval of the disconnected-session recovery poll started in bind.
         */
        private const val RECOVER_POLL_MS = 3_000L
    }
}
