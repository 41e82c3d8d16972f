/*
 * Wraps embedded libmpv for Android playback. initialize() configures mpv once; attach() and
 * detach() bind and unbind the video surface; load() records the URL, start position and headers
 * so a start can be deferred until a surface exists or replayed for a software-decoding retry.
 * Property, event and log callbacks arrive on libmpv threads, and state changes from the property
 * and event callbacks are posted to the main-thread Handler, which mutates the Compose state and
 * the load bookkeeping. Subtitle requests wait for FILE_LOADED, download on one background worker,
 * and are applied on the main thread only if no newer request, Off or release came in between. A
 * companion reference to the initialized controller lets callers pause or toggle playback without
 * holding the instance.
 */
package com.oblafen.streamforge.player

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.oblafen.streamforge.CrashLogger
import `is`.xyz.mpv.MPVLib
import java.net.URI
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Embedded libmpv (mpv-android) playback. mpv properties are observed into
 * Compose state and commands are pushed to [MPVLib]; event callbacks post all
 * state mutations to the main thread.
 */
class MpvController(private val context: Context) : MPVLib.EventObserver, MPVLib.LogObserver {
    /**
     * Milliseconds from the observed time-pos; reset to 0 by startLoad and stop.
     */
    var currentPositionMs by mutableLongStateOf(0L)
        private set
    /**
     * Milliseconds from the observed duration; 0 until mpv reports one.
     */
    var durationMs by mutableLongStateOf(0L)
        private set
    /**
     * Mirrors mpv's pause property through the observer; togglePause reads it to pick the opposite
     * value.
     */
    var paused by mutableStateOf(false)
        private set
    /**
     * Set by FILE_LOADED and cleared on every load or stop; gates subtitle application and decides
     * whether END_FILE counts as an early failure.
     */
    var fileLoaded by mutableStateOf(false)
        private set
    var subtitleDelaySeconds by mutableDoubleStateOf(0.0)
        private set
    var audioDelaySeconds by mutableDoubleStateOf(0.0)
        private set
    /**
     * Not observed from mpv, so it only reflects values passed through setSpeed.
     */
    var playbackSpeed by mutableDoubleStateOf(1.0)
        private set

    /** Renderer-side subtitle scale, applied through mpv's `sub-scale`. */
    var subtitleScale by mutableDoubleStateOf(1.0)
        private set
    /**
     * Fed from the observed aid via normalizeAudioTrackLabel.
     */
    var audioTrackLabel by mutableStateOf("Auto")
        private set
    var aspectLabel by mutableStateOf("Original")
        private set

    /**
     * Set by a failed loadfile or an early END_FILE; cleared by a new load, FILE_LOADED and stop.
     */
    var lastError by mutableStateOf<String?>(null)
        private set
    /**
     * True once a software retry has started; load() clears it and restores the hardware decoder
     * list, which re-arms the one retry.
     */
    var softwareFallbackActive by mutableStateOf(false)
        private set

    /**
     * Guards every call that needs a created mpv core; release() resets it so initialize() can
     * create a new one.
     */
    private var initialized = false
    private var surfaceAttached = false
    /**
     * Set when a load or retry is requested without a surface; attach() then replays lastUrl.
     */
    private var awaitingSurfaceLoad = false
    /**
     * Written on the libmpv log thread by logMessage and read on the main thread when END_FILE
     * arrives early.
     */
    private var lastCoreError: String? = null
    /**
     * lastUrl, lastStartPositionMs and lastRequestHeaders hold the arguments of the latest load()
     * so attach() and retryWithSoftwareDecoding can start it again.
     */
    private var lastUrl: String? = null
    private var lastStartPositionMs = 0L
    private var lastRequestHeaders: Map<String, String> = emptyMap()
    /**
     * Bounded to MAX_LOG_LINES; every access synchronizes on the deque because the log thread
     * appends while other threads read or clear it.
     */
    private val recentLogLines = ArrayDeque<String>()
    /**
     * Consumed once by the FILE_LOADED handler, which seeks there and resets it to 0.
     */
    private var pendingStartPositionMs = 0L
    /** Whether a started file has not yet reported END_FILE. */
    private var fileStarted = false
    /** END_FILE events still due from files that were replaced or stopped. */
    private var staleEndFiles = 0
    /**
     * Target of every callback post, so the fields above are changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Single ordered worker for subtitle download+apply. */
    private val subtitleExecutor: ExecutorService =
        ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(),
            ThreadFactory { runnable -> Thread(runnable, "cinemize-subs").apply { isDaemon = true } })
    /** Bumped on every subtitle request, on Off and on release so old in-flight work no-ops. */
    private var subtitleGeneration = 0
    /**
     * Not cleared after a successful apply, so each later FILE_LOADED re-runs the request against
     * the new file's tracks.
     */
    private var pendingSubtitle: PendingSubtitle? = null
    /** appliedSubtitleKey = resolvedPath + "|" + language of the last sub-add. */
    private var appliedSubtitleKey: String? = null

    /**
     * Structural equality lets the completion check compare the request it started with the
     * current one.
     */
    private data class PendingSubtitle(val url: String, val title: String, val language: String)

    /**
     * Idempotent through initialized. Options set before MPVLib.init() are startup options;
     * force-window and idle are set afterwards.
     */
    fun initialize() {
        if (initialized) return
        val appContext = context.applicationContext
        MPVLib.create(appContext)

        MPVLib.setOptionString("config", "no")
        MPVLib.setOptionString("profile", "fast")
        // Bundled mpv scripts are not loaded.
        MPVLib.setOptionString("load-scripts", "no")
        MPVLib.setOptionString("ytdl", "no")

        MPVLib.setOptionString("vo", PREFERRED_VO)
        MPVLib.setOptionString("gpu-context", "android")
        MPVLib.setOptionString("opengl-es", "yes")
        // Samsung devices on Android 14+ use mediacodec-copy only.
        MPVLib.setOptionString("hwdec", preferredHwdec())
        MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")
        // Prefer AudioTrack on Android, with OpenSL ES as fallback.
        MPVLib.setOptionString("ao", "audiotrack,opensles")

        MPVLib.setOptionString("sub-auto", "no")
        MPVLib.setOptionString("sub-visibility", "yes")
        /**
         * When no font directory is returned, both font-directory options are skipped.
         */
        val fontsDir = SubtitleFonts.install(context)
        if (fontsDir != null) {
            MPVLib.setOptionString("sub-fonts-dir", fontsDir.absolutePath)
            MPVLib.setOptionString("osd-fonts-dir", fontsDir.absolutePath)
        }
        MPVLib.setOptionString("sub-font", "Heebo")

        MPVLib.setOptionString("slang", "en,eng,he,heb,iw")
        MPVLib.setOptionString("alang", "en")

        MPVLib.setOptionString("keep-open", "yes")
        MPVLib.setOptionString("cache", "yes")
        MPVLib.setOptionString("network-timeout", "60")
        // Demux buffering scales with the device's memory class.
        val demuxerBytes = demuxerBudgetBytes()
        MPVLib.setOptionString("demuxer-max-bytes", demuxerBytes.first.toString())
        MPVLib.setOptionString("demuxer-max-back-bytes", demuxerBytes.second.toString())

        MPVLib.init()
        // No video window until a surface is attached.
        MPVLib.setOptionString("force-window", "no")
        MPVLib.setOptionString("idle", "once")

        /**
         * From here on, callbacks may arrive on libmpv threads.
         */
        MPVLib.addObserver(this)
        MPVLib.addLogObserver(this)
        // Formats: 5 = double, 3 = flag, 1 = string.
        MPVLib.observeProperty("time-pos", 5)
        MPVLib.observeProperty("duration", 5)
        MPVLib.observeProperty("pause", 3)
        MPVLib.observeProperty("aid", 1)
        MPVLib.observeProperty("sid", 1)
        MPVLib.observeProperty("video-aspect-override", 1)
        /**
         * initialized must be true before applySubtitleBackgroundInternal below, which returns
         * early otherwise.
         */
        initialized = true
        activeController = this
        // Re-assert the bundled font family as a runtime property before any file loads.
        try { MPVLib.setPropertyString("sub-font", "Heebo") } catch (_: Throwable) {}
        // Apply the subtitle style before the first file loads.
        applySubtitleBackgroundInternal()
    }

    /**
     * Calls initialize(), so attach may be the first call. Binds the surface, pushes its size and
     * restores the windowed video output before marking the surface attached.
     */
    fun attach(surfaceHolder: SurfaceHolder) {
        initialize()
        MPVLib.attachSurface(surfaceHolder.surface)
        val frame = surfaceHolder.surfaceFrame
        updateSurfaceSize(frame.width(), frame.height())
        MPVLib.setOptionString("force-window", "yes")
        // detach() switches vo to null; restore the windowed vo for the surface.
        MPVLib.setPropertyString("vo", PREFERRED_VO)
        surfaceAttached = true
        // Headers are re-applied so the replayed start uses those recorded by the last load().
        if (awaitingSurfaceLoad && !lastUrl.isNullOrBlank()) {
            awaitingSurfaceLoad = false
            CrashLogger.log("mpv surface ready — starting deferred load")
            val url = lastUrl ?: return
            prepareRequestHeaders(lastRequestHeaders)
            startLoad(url, lastStartPositionMs)
        } else {
            awaitingSurfaceLoad = false
        }
    }

    /**
     * Ignored before initialization or for a zero size; for example 1920 by 1080 sends
     * "1920x1080".
     */
    fun updateSurfaceSize(width: Int, height: Int) {
        if (initialized && width > 0 && height > 0) {
            MPVLib.setPropertyString("android-surface-size", "${width}x${height}")
        }
    }

    /**
     * Each step is guarded separately, so one failing call does not skip the others.
     */
    fun detach() {
        if (!initialized) return
        surfaceAttached = false
        runCatching { MPVLib.setPropertyString("vo", "null") }
        runCatching { MPVLib.setPropertyString("force-window", "no") }
        runCatching { MPVLib.detachSurface() }
    }

    /**
     * Arguments are stored first so a deferred or retried start uses exactly these values.
     */
    fun load(url: String, startPositionMs: Long = 0L, requestHeaders: Map<String, String> = emptyMap()) {
        initialize()
        lastUrl = url
        lastStartPositionMs = startPositionMs
        lastRequestHeaders = requestHeaders
        if (softwareFallbackActive) MPVLib.setPropertyString("hwdec", preferredHwdec())
        softwareFallbackActive = false
        // Marked until the file loads, playback ends early, stops or is released.
        CrashLogger.markSensitiveOperation("mpv_playback")
        // Only the host is logged; a URL that does not parse logs "?".
        val host = runCatching { URI(url).host }.getOrNull()
        CrashLogger.log(
            "mpv load startPosMs=$startPositionMs surfaceAttached=$surfaceAttached urlHost=${host ?: "?"}",
        )
        prepareRequestHeaders(requestHeaders)
        // The deferred path does not call startLoad, so fileStarted and staleEndFiles are left
        // unchanged until attach() starts the file.
        if (!surfaceAttached) {
            awaitingSurfaceLoad = true
            fileLoaded = false
            lastError = null
            lastCoreError = null
            pendingStartPositionMs = startPositionMs.coerceAtLeast(0L)
            CrashLogger.log("mpv load deferred until surface ready")
            return
        }
        awaitingSurfaceLoad = false
        startLoad(url, startPositionMs)
    }

    /** Reloads the last URL once with software decoding. Returns whether a retry
     *  was started or queued for the next attached surface. */
    fun retryWithSoftwareDecoding(): Boolean {
        // Returns false with no stored URL, before initialization, or when the one retry for this
        // load has been used.
        val url = lastUrl ?: return false
        if (!initialized || softwareFallbackActive) return false
        softwareFallbackActive = true
        CrashLogger.log("mpv retrying with software decoding")
        // hwdec stays off for later starts until the next load() restores preferredHwdec.
        MPVLib.setPropertyString("hwdec", "no")
        prepareRequestHeaders(lastRequestHeaders)
        if (!surfaceAttached) {
            awaitingSurfaceLoad = true
            return true
        }
        startLoad(url = url, startPositionMs = lastStartPositionMs)
        return true
    }

    private fun prepareRequestHeaders(requestHeaders: Map<String, String>) {
        val loadHeaders = ArrayList<String>()
        var userAgent = DEFAULT_USER_AGENT
        requestHeaders.forEach { (name, value) ->
            when {
                name.equals("User-Agent", ignoreCase = true) ->
                    userAgent = value.takeIf(String::isNotBlank) ?: userAgent
                name.isBlank() || value.isBlank() -> Unit
                else -> loadHeaders.add("$name: $value")
            }
        }
        // Preserve a caller-supplied Accept; otherwise send a generic one.
        if (requestHeaders.keys.none { it.equals("Accept", ignoreCase = true) }) {
            // The Accept check looks at keys only, case-insensitively.
            loadHeaders.add("Accept: */*")
        }
        MPVLib.setPropertyString("user-agent", userAgent)
        MPVLib.setPropertyString("http-header-fields", loadHeaders.joinToString(","))
    }

    /**
     * Resets per-file state and issues loadfile replace on a separate thread.
     */
    private fun startLoad(url: String, startPositionMs: Long) {
        // A file still running will report an END_FILE when replaced. Example: A is playing, B
        // loads, staleEndFiles becomes 1; A's END_FILE brings it back to 0 and is ignored, and B's
        // later END_FILE is handled normally.
        if (fileStarted) staleEndFiles++
        fileStarted = true
        fileLoaded = false
        lastError = null
        lastCoreError = null
        // A new file has new track ids — never reuse the previous source's token
        // and accidentally skip a fresh sub-add.
        appliedSubtitleKey = null
        currentPositionMs = 0L
        durationMs = 0L
        pendingStartPositionMs = startPositionMs.coerceAtLeast(0L)
        // Clearing the log keeps diagnostics and failure detection tied to this load.
        synchronized(recentLogLines) { recentLogLines.clear() }
        Thread({
            // A thrown failure is posted back to the main thread with up to 300 characters of its
            // message, and fileStarted is cleared.
            runCatching { MPVLib.command(arrayOf("loadfile", url, "replace")) }
                .onFailure { error ->
                    // Fall back to a generic message when the failure carries none.
                    main.post { fileStarted = false; lastError = error.message?.take(300) ?: "Could not start video" }
                }
        }, "mpv-loadfile").start()
    }

    /**
     * Lines are joined oldest first.
     */
    fun diagnosticLogSnapshot(): String =
        synchronized(recentLogLines) { recentLogLines.joinToString("\n") }

    /**
     * Example: 90500 ms seeks to 90.5 s; a negative position seeks to 0.
     */
    fun seekTo(positionMs: Long) {
        val sec = positionMs.coerceAtLeast(0L) / 1000.0
        MPVLib.command(arrayOf("seek", sec.toString(), "absolute+exact"))
    }

    /**
     * Negative values seek backwards.
     */
    fun seekBy(seconds: Int) {
        MPVLib.command(arrayOf("seek", seconds.toString(), "relative+exact"))
    }

    /**
     * Uses the last observed state; paused itself changes only when mpv reports the new pause
     * value.
     */
    fun togglePause() {
        MPVLib.setPropertyBoolean("pause", !paused)
    }

    /**
     * Example: 5.0 becomes 3.0 and 0.1 becomes 0.25 before being sent.
     */
    fun setSpeed(value: Double) {
        playbackSpeed = value.coerceIn(0.25, 3.0)
        MPVLib.setPropertyDouble("speed", playbackSpeed)
    }

    /**
     * Steps through -1, 16:9 and 4:3; aspectLabel follows through the observer and
     * normalizeAspectLabel.
     */
    fun cycleAspect() {
        MPVLib.command(arrayOf("cycle-values", "video-aspect-override", "-1", "16:9", "4:3"))
    }

    /**
     * aid is observed, so audioTrackLabel updates from the callback.
     */
    fun cycleAudio() {
        MPVLib.command(arrayOf("cycle", "aid"))
    }

    /** Sets the pause state when mpv is initialized. */
    fun pausePlayback(value: Boolean) {
        // Also reached through pauseActivePlayback.
        if (initialized) MPVLib.setPropertyBoolean("pause", value)
    }

    /**
     * Queues a subtitle and applies it once playback is ready. The source is
     * materialized to a local file when possible, otherwise [url] is used as is.
     */
    fun addAndSelectSubtitle(url: String, title: String, language: String) {
        // Blank URLs are ignored; the new generation makes any earlier in-flight request drop its
        // result.
        if (url.isBlank()) return
        val generation = ++subtitleGeneration
        pendingSubtitle = PendingSubtitle(url.trim(), title, language)
        applyPendingSubtitle(generation)
    }

    /**
     * Fully disable subtitles: sid=no + sub-visibility=false. Also cancels any
     * in-flight download for a previously requested (now stale) selection.
     */
    fun subtitlesOff() {
        // Subtitle bookkeeping is cleared even before initialization; only the mpv calls need a
        // core.
        subtitleGeneration++
        pendingSubtitle = null
        appliedSubtitleKey = null
        if (!initialized) return
        MPVLib.setPropertyString("sid", "no")
        runCatching { MPVLib.setPropertyBoolean("sub-visibility", false) }
    }

    /**
     * FILE_LOADED calls this with the current generation, so a held request always passes that
     * check.
     */
    private fun applyPendingSubtitle(generation: Int = subtitleGeneration) {
        if (!initialized) return
        val pending = pendingSubtitle ?: return
        if (generation != subtitleGeneration) return
        // Requests made before FILE_LOADED stay in pendingSubtitle.
        if (!fileLoaded) {
            // Hold the request; it is re-run from the FILE_LOADED callback.
            CrashLogger.log("subtitle queued until playback is ready lang=${pending.language}")
            return
        }
        // One worker thread, so downloads for successive requests run in order.
        subtitleExecutor.execute {
            // Download on the single-thread executor; fall back to the original URL.
            val localResult = runCatching {
                SubtitleFileStore.materialize(context, pending.url, pending.language)
            }
            localResult.onFailure { t ->
                CrashLogger.log("subtitle download failed lang=${pending.language}: ${t.message}")
            }
            // A failed or empty download falls back to the URL as given.
            val resolvedUrl = localResult.getOrNull() ?: pending.url
            main.post {
                // Drops the result if a newer request, subtitlesOff or release happened, or the
                // file changed and is not yet loaded.
                val stillCurrent =
                    initialized && generation == subtitleGeneration && pendingSubtitle == pending
                if (!stillCurrent) return@post
                if (!fileLoaded) return@post
                // Example: requesting the same URL and language again on the same file finds the
                // same key, so visibility is restored without a second sub-add.
                val appliedKey = "$resolvedUrl|${pending.language}"
                // Same source already added: only make subtitles visible again.
                if (appliedSubtitleKey == appliedKey) {
                    runCatching { MPVLib.setPropertyBoolean("sub-visibility", true) }
                    return@post
                }
                runCatching {
                    MPVLib.command(
                        arrayOf(
                            "sub-add",
                            resolvedUrl,
                            "select",
                            pending.title,
                            pending.language,
                        ),
                    )
                    // Updating slang keeps the requested language preferred for later track
                    // selection.
                    MPVLib.setPropertyString("slang", pending.language)
                    runCatching { MPVLib.setPropertyBoolean("sub-visibility", true) }
                    appliedSubtitleKey = appliedKey
                    CrashLogger.log(
                        "subtitle applied lang=${pending.language} local=${localResult.getOrNull() != null}",
                    )
                }.onFailure { t ->
                    CrashLogger.log("subtitle apply failed: ${t.message}")
                }
                // Replaces any queued style re-run with one 350 ms after the new track is added.
                main.removeCallbacks(reapplySubtitleBackground)
                main.postDelayed(reapplySubtitleBackground, 350L)
            }
        }
    }

    /** Shift subtitle timing in +/- seconds, clamped to ±30 s. */
    fun setSubtitleDelay(seconds: Double) {
        // Example: 45.0 is stored and sent as 30.0.
        subtitleDelaySeconds = seconds.coerceIn(-30.0, 30.0)
        MPVLib.setPropertyDouble("sub-delay", subtitleDelaySeconds)
    }

    /** Shift audio timing in seconds via the audio-delay property, clamped to ±30 s. */
    fun setAudioDelay(seconds: Double) {
        audioDelaySeconds = seconds.coerceIn(-30.0, 30.0)
        MPVLib.setPropertyDouble("audio-delay", audioDelaySeconds)
    }

    /** Scale the text subtitle rendering via the mpv `sub-scale` property. This is
     *  separate from [setSubtitleBackground] so repeatedly adjusting the size does
     *  not rebuild the ASS style overrides. */
    fun applySubtitleScale(scale: Double) {
        // Example: 3.0 becomes 2.5 and 0.5 becomes 0.6.
        subtitleScale = scale.coerceIn(0.6, 2.5)
        MPVLib.setPropertyDouble("sub-scale", subtitleScale)
    }

    /** Set subtitle text color from `#RRGGBB` via sub-color. */
    fun setSubtitleColor(hexRgb: String) {
        // Only the length is checked, not that the characters are hex; "#ffcc00" is sent as
        // "#ffcc00", while "fff" is ignored.
        val cleaned = hexRgb.trim().removePrefix("#")
        if (cleaned.length != 6) return
        val r = cleaned.substring(0, 2)
        val g = cleaned.substring(2, 4)
        val b = cleaned.substring(4, 6)
        MPVLib.setPropertyString("sub-color", "#$r$g$b")
    }

    /** Whether the subtitle background box is enabled. */
    private var subtitleBackgroundEnabled = false

    /**
     * Toggles the boxed subtitle style, applied through the forced ASS style and
     * style overrides.
     */
    fun setSubtitleBackground(enabled: Boolean) {
        // Before initialization the choice is only stored; initialize() applies it.
        subtitleBackgroundEnabled = enabled
        applySubtitleBackgroundInternal()
        // Re-assert shortly after, once loaded tracks have been parsed.
        if (enabled) {
            main.removeCallbacks(reapplySubtitleBackground)
            main.postDelayed(reapplySubtitleBackground, 400L)
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks cancels any earlier queued re-run.
     */
    private val reapplySubtitleBackground = Runnable { applySubtitleBackgroundInternal() }

    /**
     * Both branches force the ASS override, then set border style, colors, shadow, border size and
     * the forced style for boxed or outlined text.
     */
    private fun applySubtitleBackgroundInternal() {
        if (!initialized) return
        if (subtitleBackgroundEnabled) {
            // ASS scripts commonly force low-contrast or transparent fills.
            MPVLib.setPropertyString("sub-ass-override", "force")
            // Use background-box first; fall back to opaque-box, then legacy 3.
            runCatching { MPVLib.setPropertyString("sub-border-style", "background-box") }
                .onFailure {
                    runCatching { MPVLib.setPropertyString("sub-border-style", "opaque-box") }
                        .onFailure { MPVLib.setPropertyString("sub-border-style", "3") }
                }
            // Background and outline share one color so the box and its edge match.
            MPVLib.setPropertyString("sub-back-color", "#B3000000")
            MPVLib.setPropertyString("sub-outline-color", "#B3000000")
            MPVLib.setPropertyString("sub-shadow-offset", "0")
            MPVLib.setPropertyString("sub-border-size", "3")
            MPVLib.setPropertyString("sub-ass-force-style", SubtitleFonts.forceStyle(true))
            // Guarded because the property may be unavailable.
            runCatching {
                MPVLib.setPropertyString("sub-ass-style-overrides", SubtitleFonts.styleOverrides(true))
            }
        } else {
            MPVLib.setPropertyString("sub-ass-override", "force")
            runCatching { MPVLib.setPropertyString("sub-border-style", "outline-and-shadow") }
                .onFailure { MPVLib.setPropertyString("sub-border-style", "1") }
            // Background and outline are set to the same transparent value as each other, leaving
            // shadow and border size to shape the text.
            MPVLib.setPropertyString("sub-back-color", "#00000000")
            MPVLib.setPropertyString("sub-outline-color", "#00000000")
            MPVLib.setPropertyString("sub-shadow-offset", "2")
            MPVLib.setPropertyString("sub-border-size", "2")
            MPVLib.setPropertyString("sub-ass-force-style", SubtitleFonts.forceStyle(false))
            runCatching {
                MPVLib.setPropertyString("sub-ass-style-overrides", SubtitleFonts.styleOverrides(false))
            }
        }
    }

    /**
     * Counts the pending END_FILE as stale, so the stop does not show an early-end error. lastUrl
     * is kept, but no deferred start will run.
     */
    fun stop() {
        if (!initialized) return
        awaitingSurfaceLoad = false
        if (fileStarted) staleEndFiles++
        fileStarted = false
        runCatching { MPVLib.command(arrayOf("stop")) }
        fileLoaded = false
        lastError = null
        lastCoreError = null
        pendingStartPositionMs = 0L
        currentPositionMs = 0L
        durationMs = 0L
        paused = false
        CrashLogger.clearSensitiveOperation()
    }

    /**
     * Invalidates subtitle work and cancels the style re-run, resets load bookkeeping, clears the
     * companion reference only if it points here, removes observers, detaches and destroys the
     * core.
     */
    fun release() {
        if (!initialized) return
        // Invalidate in-flight subtitle work before the observer detaches.
        subtitleGeneration++
        pendingSubtitle = null
        appliedSubtitleKey = null
        main.removeCallbacks(reapplySubtitleBackground)
        awaitingSurfaceLoad = false
        surfaceAttached = false
        fileStarted = false
        staleEndFiles = 0
        if (activeController === this) activeController = null
        MPVLib.removeObserver(this)
        MPVLib.removeLogObserver(this)
        detach()
        MPVLib.destroy()
        initialized = false
        CrashLogger.clearSensitiveOperation()
        CrashLogger.log("mpv released")
    }

    // EventObserver (libmpv event thread)
    override fun eventProperty(property: String) = Unit
    override fun eventProperty(property: String, value: Boolean) {
        // Only pause is handled here; other flags are ignored.
        if (property == "pause") main.post { paused = value }
    }
    override fun eventProperty(property: String, value: String) {
        // aid and video-aspect-override become display labels; sid is observed but falls through
        // unused.
        main.post {
            when (property) {
                "aid" -> audioTrackLabel = normalizeAudioTrackLabel(value)
                "video-aspect-override" -> aspectLabel = normalizeAspectLabel(value)
            }
        }
    }
    override fun eventProperty(property: String, value: Long) = Unit
    override fun eventProperty(property: String, value: Double) {
        // Seconds to milliseconds; 12.345 s becomes 12345 ms.
        main.post {
            when (property) {
                "time-pos" -> currentPositionMs = (value * 1000).toLong()
                "duration" -> durationMs = (value * 1000).toLong()
            }
        }
    }
    override fun event(eventId: Int) {
        // 8 = MPV_EVENT_FILE_LOADED, 7 = MPV_EVENT_END_FILE
        if (eventId == 8) {
            // FILE_LOADED: clears errors and the subtitle key, ends the sensitive-operation mark,
            // performs the one pending seek, then re-runs any held subtitle.
            main.post {
                fileLoaded = true
                lastError = null
                lastCoreError = null
                // Track set changed — invalidate the apply token so a new sub-add runs.
                appliedSubtitleKey = null
                CrashLogger.clearSensitiveOperation()
                val startPositionMs = pendingStartPositionMs
                pendingStartPositionMs = 0L
                if (startPositionMs > 0) {
                    // Example: 65000 ms seeks to 65.0 s with keyframe precision.
                    MPVLib.command(arrayOf("seek", (startPositionMs / 1000.0).toString(), "absolute+keyframes"))
                }
                applyPendingSubtitle()
            }
        } else if (eventId == 7) {
            // END_FILE: the stale counter absorbs events from replaced or stopped files; only an
            // end before FILE_LOADED is treated as a failure.
            main.post {
                if (staleEndFiles > 0) {
                    staleEndFiles--
                    return@post
                }
                fileStarted = false
                if (!fileLoaded) {
                    // looksLikeDecoderFailure treats a null or blank error as a decoder failure,
                    // so an early end with no logged failure also tries one software retry.
                    if (!softwareFallbackActive && looksLikeDecoderFailure(lastCoreError)) {
                        if (retryWithSoftwareDecoding()) return@post
                    }
                    // The last failure-like log line wins; otherwise a generic message is shown.
                    lastError = lastCoreError
                        ?: "The stream ended before mpv could load media."
                    CrashLogger.clearSensitiveOperation()
                    CrashLogger.log("mpv early END_FILE: ${lastError?.take(300)}")
                }
            }
        }
    }

    // LogObserver (libmpv log thread). This does not change the mpv log level;
    // it keeps recent lines for diagnostics and remembers the last message that
    // looks like a playback failure.
    override fun logMessage(prefix: String, level: Int, text: String) {
        // Blank lines are ignored; lines are stored as "[level] prefix: text".
        val clean = text.trim().takeIf { it.isNotBlank() } ?: return
        val line = "[$level] $prefix: $clean"
        synchronized(recentLogLines) {
            // Evicts the oldest lines so the deque never exceeds MAX_LOG_LINES.
            while (recentLogLines.size >= MAX_LOG_LINES) recentLogLines.removeFirst()
            recentLogLines.addLast(line)
        }
        val lower = clean.lowercase()
        // These script-hook messages are excluded even though they contain "failed".
        val isUserScriptImportError =
            "auto_profiles/on_load" in lower || "failed sending hook command" in lower
        val isPlaybackFailure = !isUserScriptImportError && (
            "failed" in lower ||
                "error" in lower ||
                "forbidden" in lower ||
                "not found" in lower ||
                "http 4" in lower ||
                "http 5" in lower ||
                "unsupported" in lower ||
                "tls" in lower ||
                "cannot open" in lower ||
                "connection refused" in lower
            )
        // Each later match overwrites the previous one, so the error reflects the most recent
        // failure-like line.
        if (isPlaybackFailure) lastCoreError = "$prefix: $clean"
    }

    /**
     * Examples: "no" gives "Off", "auto" gives "Auto", "Track 2" gives "2", and "1" stays "1".
     */
    private fun normalizeAudioTrackLabel(value: String): String {
        val clean = value.trim()
        return when {
            clean.isBlank() || clean.equals("no", ignoreCase = true) -> "Off"
            clean.equals("auto", ignoreCase = true) -> "Auto"
            clean.startsWith("Track ", ignoreCase = true) -> clean.substringAfter(' ').trim()
            else -> clean
        }
    }

    /**
     * Examples: "-1" is numeric and not positive, giving "Original"; "1.777778" gives "16:9";
     * "1.333333" gives "4:3"; "2.35" stays as is.
     */
    private fun normalizeAspectLabel(value: String): String {
        val clean = value.trim()
        val numeric = clean.toDoubleOrNull()
        return when {
            clean.isBlank() || clean.equals("no", ignoreCase = true) ||
                clean.equals("auto", ignoreCase = true) || numeric?.let { it <= 0.0 } == true -> "Original"
            clean == "16:9" || numeric?.let { it in 1.76..1.79 } == true -> "16:9"
            clean == "4:3" || numeric?.let { it in 1.32..1.35 } == true -> "4:3"
            else -> clean
        }
    }

    /** Memory-class-aware demuxer budget as (forward bytes, back bytes). */
    private fun demuxerBudgetBytes(): Pair<Long, Long> {
        // Without an ActivityManager, memoryClass defaults to 256.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val heapMb = manager?.memoryClass ?: 256
        return when {
            // Example: a heap class of 256 on a device not flagged low-RAM falls to the middle
            // tier, 32 MiB forward and 12 MiB back.
            manager?.isLowRamDevice == true || heapMb <= 192 -> 16L * 1024 * 1024 to 8L * 1024 * 1024 // low-RAM device
            heapMb <= 384 -> 32L * 1024 * 1024 to 12L * 1024 * 1024
            else -> 48L * 1024 * 1024 to 16L * 1024 * 1024
        }
    }

    /**
     * The list form lets mpv try direct decoding first and the copy mode next; the single-mode
     * branch applies to one brand on SDK 34 and above.
     */
    private fun preferredHwdec(): String =
        if ((Build.MANUFACTURER.equals("samsung", ignoreCase = true) ||
                Build.BRAND.equals("samsung", ignoreCase = true)) &&
            Build.VERSION.SDK_INT >= 34
        ) {
            "mediacodec-copy"
        } else {
            "mediacodec,mediacodec-copy"
        }

    /**
     * Matches lowercased substrings; a null or blank message counts as a decoder failure.
     */
    private fun looksLikeDecoderFailure(message: String?): Boolean {
        val lower = message?.lowercase().orEmpty()
        if (lower.isBlank()) return true
        return "hwdec" in lower ||
            "mediacodec" in lower ||
            "decoder" in lower ||
            "codec" in lower ||
            "vulkan" in lower ||
            "opengl" in lower ||
            "vo_" in lower ||
            "failed to open" in lower ||
            "cannot open" in lower ||
            "unsupported" in lower
    }

    /**
     * activeController is set in initialize() and cleared in release() only when it still points
     * to the releasing instance, so releasing an older controller leaves a newer one reachable.
     */
    companion object {
        private const val PREFERRED_VO = "gpu"
        private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android TV) Cinemize/1.0"
        private const val MAX_LOG_LINES = 300

        // The currently initialized controller, target of the process-wide controls below.
        @Volatile
        private var activeController: MpvController? = null

        /**
         * No-op without an active controller; pausePlayback itself also checks initialization.
         */
        fun pauseActivePlayback() {
            activeController?.pausePlayback(true)
        }

        fun toggleActivePlayback() {
            activeController?.togglePause()
        }

        /**
         * False when no controller is active.
         */
        fun isActivePaused(): Boolean = activeController?.paused == true
    }
}
