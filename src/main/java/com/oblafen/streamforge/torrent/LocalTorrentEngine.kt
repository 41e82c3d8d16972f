/*
 * Streams a video out of a magnet link while it is still downloading. One single-thread worker
 * owns the jlibtorrent session: startMagnet fetches metadata there, selectVideoFile picks one
 * video file, and applyStreamingPieceWindow points piece priorities at the start of that file.
 * Session alerts are copied into AlertEvent values and handled on the same worker. A refresh every
 * second counts the bytes that are contiguous from the file's start, passes that count to
 * PartialFileServer through lock-guarded fields, and publishes status. UI state goes out through
 * publish on the main thread, and close must be called to stop the worker, session and server.
 */
package com.oblafen.streamforge.torrent

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.frostwire.jlibtorrent.AlertListener
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.SessionParams
import com.frostwire.jlibtorrent.SettingsPack
import com.frostwire.jlibtorrent.Sha1Hash
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.AlertType
import com.frostwire.jlibtorrent.alerts.FileErrorAlert
import com.frostwire.jlibtorrent.alerts.MetadataFailedAlert
import com.frostwire.jlibtorrent.alerts.MetadataReceivedAlert
import com.frostwire.jlibtorrent.alerts.TorrentErrorAlert
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert
import com.frostwire.jlibtorrent.alerts.TrackerErrorAlert
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert
import com.frostwire.jlibtorrent.swig.libtorrent
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.playback.StreamPlaybackUiState
import java.io.Closeable
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * onState receives every published state on the main thread. closed is never reset, so an engine
 * cannot start again after close.
 */
class LocalTorrentEngine(
    context: Context,
    private val onState: (StreamPlaybackUiState) -> Unit,
) : Closeable {
    /**
     * Only the application context is kept, so the engine does not hold on to the Context it was
     * built with.
     */
    private val appContext = context.applicationContext
    /**
     * Metadata fetches and downloads both save here, and the selected file's path is resolved
     * against this folder. The result of mkdirs is ignored.
     */
    private val saveDir = File(appContext.filesDir, "torrents").apply { mkdirs() }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the selection fields, worker creation and teardown. The server's supplier lambdas
     * also take it, from the server's own threads.
     */
    private val lock = Any()

    /**
     * Created lazily by ensureWorker and cleared by close.
     */
    private var worker: ScheduledExecutorService? = null
    /**
     * session and server are assigned together under lock, and only after ensureSessionOnWorker
     * has fully succeeded.
     */
    private var session: SessionManager? = null
    private var server: PartialFileServer? = null

    private var handle: TorrentHandle? = null
    private var selected: File? = null
    /**
     * -1 means no file is selected. refresh and applyStreamingPieceWindow treat a negative index
     * as nothing to do.
     */
    private var selectedFileIndex: Int = -1
    private var selectedFileSize: Long = 0L
    /**
     * Bytes available from byte 0 of the selected file. refresh rewrites it every tick, and the
     * server's third supplier reads it.
     */
    private var availablePrefixBytes: Long = 0L
    /**
     * Taken from a so=, fileIdx= or fileIndex= parameter in the magnet. null lets selectVideoFile
     * choose the largest video file.
     */
    private var preferredFileIndex: Int? = null
    /**
     * Counts refresh ticks spent without a selection. It only throttles logging, to tick 3 and
     * every tenth tick.
     */
    private var metadataWaitTicks = 0
    /**
     * A one-way latch per torrent. selectVideoFile can be reached from the fetch path, from two
     * alerts and from refresh, and the latch makes only the first call take effect.
     */
    private var fileSelected = false
    /**
     * Set once the whole file's pieces have been prioritized after the buffer first became ready.
     */
    private var fullFileUnlocked = false
    /**
     * Key of the last priority layout sent, in the form "win:a:b" or "full:a:b". An identical
     * layout is not sent again on the next tick.
     */
    private var lastPieceWindowKey: String? = null
    private var bufferLogTicks = 0
    /**
     * closed is one-way. sessionReady turns true only after init succeeds. sessionInitStarted lets
     * one caller run init, and is cleared again on failure so a later startMagnet can retry.
     */
    private val closed = AtomicBoolean(false)
    private val sessionReady = AtomicBoolean(false)
    private val sessionInitStarted = AtomicBoolean(false)

    /**
     * Base state that every publish copies from. It is written only inside publish's update, on
     * the main thread.
     */
    private var latest = StreamPlaybackUiState()

    /**
     * Validates the link, publishes a loading state at once, and then does all real work on the
     * worker. The work is session init, a reset of the previous selection, a blocking metadata
     * fetch, and then either a download with known metadata or a fallback download of the magnet
     * itself.
     */
    fun startMagnet(magnet: String) {
        // The prefix check ignores case, so "MAGNET:?xt=…" is accepted.
        if (!magnet.startsWith("magnet:?", ignoreCase = true)) {
            publish(latest.copy(error = "That is not a magnet link.", isLoading = false, streamUrl = null))
            return
        }

        // ensureWorker returns null only after close.
        val executor = ensureWorker() ?: run {
            publish(latest.copy(error = "Torrent playback is unavailable on this device.", isLoading = false))
            return
        }
        val preferredIndex = parseFileIndex(magnet)
        CrashLogger.log("startMagnet preferredFileIndex=$preferredIndex length=${magnet.length}")
        // This is published from the calling thread, so the UI shows loading before the worker
        // runs. Building a fresh state drops any previous selectedFile and downloadRate.
        publish(
            StreamPlaybackUiState(
                "Fetching torrent metadata…",
                progress = 0f,
                streamUrl = null,
                error = null,
                isLoading = true,
            ),
        )
        runOnWorker(executor) {
            CrashLogger.markSensitiveOperation("torrent_playback")
            // A false return ends the job here. When init itself fails, ensureSessionOnWorker has
            // already published an error.
            if (!ensureSessionOnWorker()) {
                return@runOnWorker
            }
            val sessionRef = session ?: run {
                CrashLogger.clearSensitiveOperation()
                publish(latest.copy(error = "Torrent playback is unavailable on this device.", isLoading = false))
                return@runOnWorker
            }

            // Resets the selection before the new torrent starts. The previous handle is paused
            // but stays in the session, and runCatching keeps an invalid handle from aborting the
            // reset.
            synchronized(lock) {
                runCatching { handle?.pause() }
                handle = null
                selected = null
                selectedFileIndex = -1
                selectedFileSize = 0L
                availablePrefixBytes = 0L
                preferredFileIndex = preferredIndex
                metadataWaitTicks = 0
                fileSelected = false
                fullFileUnlocked = false
                lastPieceWindowKey = null
                bufferLogTicks = 0
            }

            try {
                publish(latest.copy(status = "Fetching torrent metadata…", isLoading = true, error = null, streamUrl = null))
                CrashLogger.log("jlibtorrent fetchMagnet begin timeoutSec=$FETCH_TIMEOUT_SEC")

                // Give the session a moment to open its listen sockets before fetching metadata.
                var warmupTicks = 0
                // Waits at most 15 × 100 ms, which is 1.5 s, and stops as soon as any listen
                // endpoint appears.
                while (warmupTicks < 15 && session?.listenEndpoints().isNullOrEmpty()) {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag. Each later sleep then throws straight away,
                        // so the loop finishes its remaining passes without waiting.
                        Thread.currentThread().interrupt()
                    }
                    warmupTicks++
                }
                CrashLogger.log(
                    "fetchMagnet preflight listen=${session?.listenEndpoints()?.isNotEmpty() == true} " +
                        "dht=${sessionRef.isDhtRunning()} dhtNodes=${sessionRef.dhtNodes()}",
                )

                // Blocks the worker for up to FETCH_TIMEOUT_SEC (45 s). During that time no
                // refresh or alert event runs. Exceptions become null, so they fall through to the
                // magnet download below.
                val metadataBytes = runCatching {
                    sessionRef.fetchMagnet(magnet, FETCH_TIMEOUT_SEC, saveDir)
                }.onFailure { error ->
                    CrashLogger.log("fetchMagnet threw: ${error.javaClass.simpleName}: ${error.message}")
                }.getOrNull()

                // A null result and an empty array are both treated as a timeout.
                if (metadataBytes != null && metadataBytes.isNotEmpty()) {
                    CrashLogger.log("jlibtorrent fetchMagnet ok bytes=${metadataBytes.size}")
                    val torrentInfo = TorrentInfo(metadataBytes)
                    CrashLogger.log("download(TorrentInfo) begin files=${torrentInfo.numFiles()} size=${torrentInfo.totalSize()}")
                    // After adding the torrent, the handle is looked up by its metadata and
                    // selection starts at once. The later AddTorrent alert then finds fileSelected
                    // already set.
                    sessionRef.download(torrentInfo, saveDir)
                    CrashLogger.log("download(TorrentInfo) returned")
                    val th = runCatching { sessionRef.find(torrentInfo) }.getOrNull()
                    // If the handle cannot be found or is not yet valid, the AddOk alert or
                    // refresh picks it up later.
                    if (th != null && th.isValid() && th.torrentFile() != null) {
                        synchronized(lock) {
                            handle = th
                        }
                        selectVideoFile(th)
                    }
                } else {
                    CrashLogger.log("fetchMagnet empty/timeout, falling back to download(magnet)")
                    // The session now fetches the metadata itself. The handle arrives through the
                    // AddOk alert, and selection happens on MetadataOk or in refresh.
                    sessionRef.download(magnet, saveDir, torrent_flags_t())
                    CrashLogger.log("jlibtorrent download(magnet) returned")
                }
            } catch (error: Throwable) {
                CrashLogger.log("startMagnet failed: ${error.javaClass.simpleName}: ${error.message}")
                CrashLogger.clearSensitiveOperation()
                publish(
                    latest.copy(
                        error = error.message ?: "Could not start this torrent.",
                        isLoading = false,
                    ),
                )
            }
        }
    }

    /**
     * Drops the current selection but keeps the session running. When a worker exists, the reset
     * is queued on it so it runs in order with refresh and alert handling. "Ready" is published
     * straight away, possibly before that queued reset has run.
     */
    fun clearTorrent() {
        val executor = worker
        if (executor != null) {
            runOnWorker(executor) {
                synchronized(lock) {
                    runCatching { handle?.pause() }
                    handle = null
                    selected = null
                    selectedFileIndex = -1
                    selectedFileSize = 0L
                    availablePrefixBytes = 0L
                    // Unlike startMagnet, the preferred index is cleared here as well.
                    preferredFileIndex = null
                    metadataWaitTicks = 0
                    fileSelected = false
                    fullFileUnlocked = false
                    lastPieceWindowKey = null
                    bufferLogTicks = 0
                }
            }
        } else {
            // With no worker, because nothing was ever started or close has run, the reset happens
            // inline on the caller's thread.
            synchronized(lock) {
                runCatching { handle?.pause() }
                handle = null
                selected = null
                selectedFileIndex = -1
                selectedFileSize = 0L
                availablePrefixBytes = 0L
                preferredFileIndex = null
                metadataWaitTicks = 0
                fileSelected = false
                fullFileUnlocked = false
                lastPieceWindowKey = null
                bufferLogTicks = 0
            }
        }
        CrashLogger.clearSensitiveOperation()
        publish(StreamPlaybackUiState(status = "Ready"))
    }

    /**
     * A fast path without the lock, then a second check under lock, so concurrent callers end up
     * sharing a single executor.
     */
    private fun ensureWorker(): ScheduledExecutorService? {
        if (closed.get()) {
            return null
        }
        worker?.let { return it }
        synchronized(lock) {
            worker?.let { return it }
            // The thread is a daemon, so it does not keep the process alive. Its name is what
            // runOnWorker compares against.
            return Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, TORRENT_THREAD).apply { isDaemon = true }
            }.also { worker = it }
        }
    }

    /**
     * Starts the file server, picks a listen address, starts the session and optional DHT, waits
     * for listen sockets, and schedules refresh. It returns true when a session is usable.
     */
    private fun ensureSessionOnWorker(): Boolean {
        if (closed.get()) {
            return false
        }
        if (sessionReady.get() && session != null) {
            return true
        }
        // Only the caller that wins this compareAndSet runs init. Any other caller just reports
        // whether the session is ready now.
        if (!sessionInitStarted.compareAndSet(false, true)) {
            return sessionReady.get() && session != null
        }

        // Holds the server while it still needs cleanup if init throws. It is set back to null
        // once the field owns the server.
        var startedServer: PartialFileServer? = null
        return try {
            CrashLogger.log("Initializing local torrent session on worker")
            // The suppliers hand the server three values: the selected file, its size or null when
            // it is not positive, and the contiguous byte count.
            val partialServer = PartialFileServer(
                { synchronized(lock) { selected } },
                { synchronized(lock) { selectedFileSize.takeIf { it > 0L } } },
                { synchronized(lock) { availablePrefixBytes.takeIf { it >= 0L } } },
            )
            // The server starts before the session, and the catch block below stops it if any
            // later step throws.
            partialServer.start(5000, false)
            startedServer = partialServer
            // A null worker means close has run in the meantime, so the server is stopped and init
            // is abandoned.
            val executor = worker ?: run { partialServer.stop(); return false }

            // The best-ranked IPv4 address becomes the listen address. With none available,
            // loopback is used, and buildPhoneSessionSettings then turns off DHT and incoming
            // connections.
            val candidates = candidateIpv4s()
            val primaryIp = candidates.firstOrNull()
            val listenSpec = if (primaryIp != null) "$primaryIp:$LISTEN_PORT" else "127.0.0.1:$LISTEN_PORT"
            CrashLogger.log(
                "Torrent listen candidates=${candidates.joinToString().ifBlank { "none" }} " +
                    "chosen=$listenSpec",
            )
            val settings = buildPhoneSessionSettings(listenSpec)
            val timedSessionParams = SessionParams(settings).apply { setPosixDiskIO() }
            val manager = SessionManager()
            // The callback runs on a session thread. It copies what it needs into an AlertEvent
            // there and handles that event on the worker, so every change to torrent state happens
            // on one thread.
            manager.addListener(object : AlertListener {
                // Only these alert types reach this listener.
                override fun types(): IntArray = INTERESTING_ALERTS

                override fun alert(alert: Alert<*>) {
                    // Types that snapshotAlert does not map are dropped here.
                    val snapshot = snapshotAlert(alert) ?: return
                    runOnWorker(executor) {
                        try {
                            onAlertEvent(snapshot)
                        } catch (error: Throwable) {
                            CrashLogger.log("Torrent alert failed: ${error.javaClass.simpleName}: ${error.message}")
                            publish(
                                latest.copy(
                                    error = error.message ?: "This torrent could not be prepared.",
                                    isLoading = false,
                                ),
                            )
                        }
                    }
                }
            })

            CrashLogger.log("Starting jlibtorrent SessionManager (posix disk IO, listen=$listenSpec)")
            manager.start(timedSessionParams)
            // Reapply the settings once the session is running.
            runCatching { manager.applySettings(buildPhoneSessionSettings(listenSpec)) }
                .onFailure { CrashLogger.log("applySettings failed: ${it.javaClass.simpleName}: ${it.message}") }
            // DHT starts only when not on loopback, which matches setEnableDht in the settings.
            if (!listenSpec.startsWith("127.")) {
                runCatching { manager.startDht() }.onFailure {
                    CrashLogger.log("startDht failed: ${it.javaClass.simpleName}: ${it.message}")
                }
            }

            var listenTicks = 0
            // Waits at most 20 × 100 ms, which is 2 s, for the session to report a listen
            // endpoint.
            while (listenTicks < 20 && manager.listenEndpoints().isEmpty()) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                listenTicks++
            }
            // Runs refresh every second after a 1 s delay, on the same worker. runCatching matters
            // because a periodic task whose run throws is not run again by the executor.
            executor.scheduleAtFixedRate({
                runCatching {
                    refresh()
                }.onFailure { error ->
                    CrashLogger.log("Torrent refresh failed: ${error.javaClass.simpleName}: ${error.message}")
                    // A handle-invalid error clears the handle, so refresh returns to waiting
                    // instead of failing on every tick.
                    if (error.message?.contains("invalid torrent handle", ignoreCase = true) == true) {
                        synchronized(lock) { handle = null }
                    }
                }
            }, 1, 1, TimeUnit.SECONDS)

            // startedServer is cleared in the same locked step that hands the server over, so a
            // later exception cannot stop a server the engine now owns.
            synchronized(lock) {
                server = partialServer
                session = manager
                startedServer = null
            }
            // Set only after session is assigned, so the fast path in ensureSessionOnWorker never
            // sees ready together with a null session.
            sessionReady.set(true)
            val endpoints = manager.listenEndpoints()
            CrashLogger.log(
                "Local torrent session ready dht=${manager.isDhtRunning()} dhtNodes=${manager.dhtNodes()} " +
                    "listen=$endpoints ip=${primaryIp ?: "none"}",
            )
            if (endpoints.isNullOrEmpty()) {
                CrashLogger.log("WARNING: no listen endpoints after wait — tracker announces may fail")
            }
            true
        } catch (error: Throwable) {
            runCatching { startedServer?.stop() }
            sessionInitStarted.set(false)
            CrashLogger.log("Torrent session init failed: ${error.javaClass.simpleName}: ${error.message}")
            CrashLogger.clearSensitiveOperation()
            publish(
                StreamPlaybackUiState(
                    error = "Torrent playback is unavailable on this device.",
                    isLoading = false,
                ),
            )
            false
        }
    }

    /**
     * Turns each alert of interest into a plain AlertEvent and returns null for any other type.
     * Blank error messages are replaced with fixed text.
     */
    private fun snapshotAlert(alert: Alert<*>): AlertEvent? = when (alert) {
        is AddTorrentAlert -> {
            val ec = alert.error()
            if (ec.isError) {
                AlertEvent.AddFailed(ec.message().ifBlank { "Could not add this torrent." })
            } else {
                AlertEvent.AddOk(safeInfoHash(alert.handle()))
            }
        }
        is MetadataReceivedAlert -> AlertEvent.MetadataOk(safeInfoHash(alert.handle()))
        is MetadataFailedAlert -> AlertEvent.MetadataFailed(
            alert.error.message()!!.ifBlank { "Torrent metadata could not be downloaded." },
        )
        is TorrentErrorAlert -> AlertEvent.TorrentError(alert.error().message()!!.ifBlank { "Torrent error" })
        is FileErrorAlert -> AlertEvent.FileError(alert.error().message().ifBlank { alert.message() })
        is TrackerReplyAlert -> AlertEvent.TrackerReply(runCatching { alert.numPeers() }.getOrNull())
        is TrackerErrorAlert -> AlertEvent.TrackerError(runCatching { alert.timesInRow() }.getOrNull())
        is TorrentFinishedAlert -> AlertEvent.Finished
        else -> null
    }

    /**
     * Returns null for a missing or invalid handle, or if reading the hash throws.
     */
    private fun safeInfoHash(handle: TorrentHandle?): Sha1Hash? = runCatching {
        if (handle == null || !handle.isValid) {
            null
        } else {
            handle.infoHash()
        }
    }.getOrNull()

    /**
     * Prefers a session lookup by info hash. It falls back to the current handle if that is still
     * valid, and otherwise returns null.
     */
    private fun resolveHandle(infoHash: Sha1Hash?): TorrentHandle? {
        if (infoHash != null) {
            val found = runCatching { session?.find(infoHash) }.getOrNull()
            if (found != null && found.isValid) {
                return found
            }
        }
        synchronized(lock) {
            handle?.takeIf { it.isValid }?.let { return it }
        }
        return null
    }

    /**
     * Runs on the worker. Add and metadata failures end loading with an error. Torrent, file and
     * tracker events are only logged and leave the state unchanged.
     */
    private fun onAlertEvent(event: AlertEvent) {
        when (event) {
            is AlertEvent.AddFailed -> {
                CrashLogger.log("AddTorrent failed: ${event.message}")
                CrashLogger.clearSensitiveOperation()
                publish(latest.copy(error = event.message, isLoading = false, streamUrl = null))
            }
            is AlertEvent.AddOk -> {
                // A handle that already has metadata is selected straight away. Without metadata
                // the handle is only stored, and selection waits for MetadataOk or refresh.
                val th = resolveHandle(event.infoHash)
                if (th != null && th.torrentFile() != null) {
                    CrashLogger.log("Torrent added with metadata already present")
                    synchronized(lock) { handle = th }
                    selectVideoFile(th)
                } else {
                    CrashLogger.log("Torrent added to session, waiting for metadata")
                    th?.let { synchronized(lock) { handle = it } }
                }
            }
            is AlertEvent.MetadataOk -> {
                CrashLogger.log("Torrent metadata received")
                // A repeat delivery does nothing, because the fileSelected latch stops a second
                // selection.
                val th = resolveHandle(event.infoHash)
                if (th != null) {
                    synchronized(lock) { handle = th }
                    selectVideoFile(th)
                }
            }
            is AlertEvent.MetadataFailed -> {
                CrashLogger.log("Torrent metadata failed: ${event.message}")
                CrashLogger.clearSensitiveOperation()
                publish(latest.copy(error = event.message, isLoading = false, streamUrl = null))
            }
            is AlertEvent.TorrentError -> {
                CrashLogger.log("Torrent error: ${event.message}")
            }
            is AlertEvent.FileError -> {
                CrashLogger.log("Torrent file error: ${event.message}")
            }
            is AlertEvent.TrackerReply -> {
                CrashLogger.log("Tracker reply peers=${event.peers}")
            }
            is AlertEvent.TrackerError -> {
                CrashLogger.log("Tracker error timesInRow=${event.timesInRow}")
            }
            AlertEvent.Finished -> {
                // Progress 1f lasts only until the next refresh, which publishes 0f once the file
                // is ready.
                publish(latest.copy(status = "Download complete", progress = 1f))
            }
        }
    }

    /**
     * Picks one video file by extension, gives download priority to that file alone, makes the
     * download sequential, resumes the handle, and sets the first piece window. Only then does it
     * record the selection under lock and publish a buffering state.
     */
    private fun selectVideoFile(torrentHandle: TorrentHandle) {
        if (!torrentHandle.isValid) {
            return
        }
        synchronized(lock) {
            // A cheap early exit. The check is repeated under lock before committing, because
            // another path may select in the meantime.
            if (fileSelected) {
                return
            }
        }
        val info = torrentHandle.torrentFile() ?: return
        val files = info.files()
        val videoExtensions = setOf("mkv", "mp4", "webm", "avi", "mov", "m4v", "ts", "m2ts")
        val candidates = (0 until files.numFiles()).mapNotNull { index ->
            val path = files.filePath(index)
            // For example, "Movie.MKV" gives "mkv" and "README" gives "", which matches nothing.
            val extension = path.substringAfterLast('.', missingDelimiterValue = "").lowercase(Locale.ROOT)
            if (extension !in videoExtensions) {
                null
            } else {
                Triple(index, path, files.fileSize(index))
            }
        }
        // fileSelected stays false here, so a later alert or refresh retries and publishes this
        // error again.
        if (candidates.isEmpty()) {
            publish(
                latest.copy(
                    error = "No playable video file was found in this torrent.",
                    streamUrl = null,
                    isLoading = false,
                ),
            )
            return
        }

        val preferred = synchronized(lock) { preferredFileIndex }
        // The preferred index wins only if that file is itself a video candidate. Otherwise the
        // largest video wins, and the first one listed wins a tie. For example, if so=2 points at
        // a subtitle file, the largest video is chosen instead.
        val (fileIndex, relativePath, fileSize) = candidates.firstOrNull { preferred != null && it.first == preferred }
            ?: candidates.maxByOrNull { it.third }
            ?: return

        // Claims the latch atomically, so only one caller goes on to change priorities.
        synchronized(lock) {
            if (fileSelected) {
                return
            }
            fileSelected = true
        }

        // Every other file is ignored, so bandwidth goes only to the chosen file.
        val priorities = Priority.array(Priority.IGNORE, files.numFiles())
        priorities[fileIndex] = Priority.NORMAL
        runCatching { torrentHandle.prioritizeFiles(priorities) }
            .onFailure { CrashLogger.log("prioritizeFiles failed: ${it.javaClass.simpleName}: ${it.message}") }
        runCatching { torrentHandle.setFlags(libtorrent.getSequential_download()) }
            .onFailure { CrashLogger.log("setFlags sequential failed: ${it.javaClass.simpleName}: ${it.message}") }
        // Resumes the handle in case it is paused. startMagnet and clearTorrent pause handles, and
        // find can return the same paused handle when the same torrent is started again.
        runCatching { torrentHandle.resume() }
            .onFailure { CrashLogger.log("resume failed: ${it.javaClass.simpleName}: ${it.message}") }

        // The window key set by this call is cleared again below, so the first refresh sends the
        // window once more.
        applyStreamingPieceWindow(torrentHandle, fileIndex, fileSize, unlockFullFile = false)

        // The file path is relative to the save folder, matching where the session writes it.
        val file = File(saveDir, relativePath)
        synchronized(lock) {
            selected = file
            selectedFileIndex = fileIndex
            selectedFileSize = fileSize
            availablePrefixBytes = 0L
            handle = torrentHandle
            fullFileUnlocked = false
            lastPieceWindowKey = null
            bufferLogTicks = 0
        }
        CrashLogger.log("Selected torrent file=${file.name} size=$fileSize index=$fileIndex")
        publish(
            latest.copy(
                selectedFile = file.name,
                status = "Buffering ${file.name}",
                streamUrl = null,
                error = null,
                isLoading = true,
                progress = 0f,
            ),
        )
    }

    /**
     * Prioritizes the selected file's pieces: a small window at the download frontier
     * while buffering, or the whole file once it is unlocked.
     */
    private fun applyStreamingPieceWindow(
        torrentHandle: TorrentHandle,
        fileIndex: Int,
        fileSize: Long,
        unlockFullFile: Boolean,
    ) {
        // The returns inside this block leave the whole method, because runCatching is inline.
        runCatching {
            if (!torrentHandle.isValid || fileIndex < 0 || fileSize <= 0L) {
                return
            }
            val info = torrentHandle.torrentFile() ?: return
            val numPieces = info.numPieces()
            if (numPieces <= 0) {
                return
            }
            val pieceLength = info.pieceLength().coerceAtLeast(1)
            // Maps file byte 0 and the file's last byte to pieces. For example, with 4 MiB pieces,
            // a 20 MiB file that starts 10 MiB into the torrent spans pieces 2 to 7.
            val mapFile = info.mapFile(fileIndex, 0L, 1)
            val lastByte = (fileSize - 1L).coerceAtLeast(0L)
            val mapLast = info.mapFile(fileIndex, lastByte, 1)
            val firstPiece = mapFile.piece().coerceIn(0, numPieces - 1)
            val lastPiece = mapLast.piece().coerceIn(firstPiece, numPieces - 1)

            // Every piece outside the window is set to IGNORE, including pieces that belong to
            // other files.
            val priorities = Priority.array(Priority.IGNORE, numPieces)
            if (unlockFullFile) {
                val fullKey = "full:$firstPiece:$lastPiece"
                // If the full-file layout is unchanged, nothing is sent again.
                if (fullKey == lastPieceWindowKey) {
                    return
                }
                for (i in firstPiece..lastPiece) {
                    priorities[i] = Priority.NORMAL
                }
                torrentHandle.prioritizePieces(priorities)
                // The key is stored only after prioritizePieces returns, so a call that throws is
                // tried again on the next tick.
                lastPieceWindowKey = fullKey
                CrashLogger.log(
                    "Streaming window unlocked full file pieces=$firstPiece..$lastPiece",
                )
                return
            }

            var frontier = firstPiece
            // frontier becomes the first missing piece of the file. It is lastPiece + 1 when every
            // piece is present.
            while (frontier <= lastPiece && torrentHandle.havePiece(frontier)) {
                frontier++
            }
            val pieceLengthLong = pieceLength.toLong()
            // Pieces covering 16 MiB, limited to between one and two pieces.
            val prebufferPieces = ((16L * 1024L * 1024L + pieceLengthLong - 1L) / pieceLengthLong).toInt()
                .coerceIn(1, 2)
            // Clamped so the window never runs past the file's last piece.
            val windowEnd = min(lastPiece, frontier + prebufferPieces - 1)
            val windowKey = "win:$frontier:$windowEnd"
            if (windowKey == lastPieceWindowKey) {
                return
            }
            if (frontier <= lastPiece) {
                // The frontier gets the top priority and an immediate deadline, and the next piece
                // in the window gets FIVE. All other pieces stay at IGNORE.
                priorities[frontier] = Priority.SEVEN
                runCatching { torrentHandle.setPieceDeadline(frontier, 0) }
                if (frontier + 1 <= windowEnd) {
                    priorities[frontier + 1] = Priority.FIVE
                }
            }
            torrentHandle.prioritizePieces(priorities)
            lastPieceWindowKey = windowKey
            CrashLogger.log(
                "Streaming window pieces=$frontier..$windowEnd " +
                    "(start=$firstPiece end=$lastPiece pieceLength=$pieceLength)",
            )
        }.onFailure { error ->
            CrashLogger.log(
                "Streaming piece window failed: ${error.javaClass.simpleName}: ${error.message}",
            )
        }
    }

    /**
     * Runs each second on the worker. It waits for a handle, triggers selection once metadata
     * exists, and measures the contiguous prefix for the server. It then moves the piece window or
     * unlocks the full file, and publishes status, progress and a stream URL once the file is
     * ready.
     */
    private fun refresh() {
        if (closed.get() || !sessionReady.get()) {
            return
        }
        // The return inside this synchronized block leaves refresh itself, because synchronized is
        // inline.
        val (torrentHandle, selectedAtStart) = synchronized(lock) {
            val current = handle ?: run {
                // Wait ticks are counted only while loading with no stream and no selected file.
                if (latest.isLoading && latest.streamUrl == null && latest.selectedFile == null) {
                    metadataWaitTicks++
                    if (metadataWaitTicks == 3 || metadataWaitTicks % 10 == 0) {
                        CrashLogger.log(
                            "Waiting for torrent metadata tick=$metadataWaitTicks " +
                                "dhtNodes=${session?.dhtNodes() ?: -1}",
                        )
                    }
                }
                return
            }
            current to selected
        }
        if (!torrentHandle.isValid) {
            return
        }
        // Covers selection that no alert triggered, for example when metadata arrived on a handle
        // added before the listener saw it.
        if (selectedAtStart == null && torrentHandle.torrentFile() != null) {
            selectVideoFile(torrentHandle)
        }
        // selected is read again because selectVideoFile may have just set it. If it is still
        // null, metadata is missing or no video was found, so the tick is counted and refresh
        // returns.
        if (selectedAtStart == null && synchronized(lock) { selected == null }) {
            val status = runCatching { torrentHandle.status() }.getOrNull()
            val peers = status?.numPeers() ?: 0
            synchronized(lock) {
                metadataWaitTicks++
                if (metadataWaitTicks == 3 || metadataWaitTicks % 10 == 0) {
                    CrashLogger.log(
                        "Metadata pending peers=$peers hasMetadata=${torrentHandle.torrentFile() != null}",
                    )
                }
            }
            return
        }
        val status = torrentHandle.status()
        // One locked snapshot keeps the file, index, size and unlock flag consistent with each
        // other for the rest of the tick.
        val (file, fileIndex, fileSize, fullUnlocked) = synchronized(lock) {
            SelectedFileSnapshot(selected, selectedFileIndex, selectedFileSize, fullFileUnlocked)
        }
        val contiguous = if (file == null || fileIndex < 0 || fileSize <= 0L) {
            0L
        } else {
            contiguousFileBytes(torrentHandle, fileIndex, fileSize)
        }
        synchronized(lock) {
            // The server reads this value to decide how many bytes it can serve.
            availablePrefixBytes = contiguous
        }

        // The stream counts as ready only once at least READY_BYTES (8 MiB) of the file, or the
        // whole file if it is smaller, are contiguous from byte 0.
        val ready = file != null && file.exists() && contiguous >= min(READY_BYTES, fileSize)
        val rate = status.downloadRate()
        val peers = status.numPeers()
        val localStream = server
        val wasLoading = latest.isLoading
        val bufferedBytes = contiguous
        val requiredBytes = READY_BYTES

        if (file != null && fileIndex >= 0 && fileSize > 0L) {
            // Until ready, the window follows the download frontier every tick. The first ready
            // tick unlocks the whole file once.
            if (!ready) {
                applyStreamingPieceWindow(torrentHandle, fileIndex, fileSize, unlockFullFile = false)
                synchronized(lock) {
                    bufferLogTicks++
                    if (bufferLogTicks == 1 || bufferLogTicks % 5 == 0) {
                        CrashLogger.log(
                            "Buffering contiguous=$bufferedBytes/$requiredBytes " +
                                "pct=${(100 * bufferedBytes / requiredBytes).toInt().coerceIn(0, 99)} " +
                                "rate=$rate peers=$peers wantedDone=${status.totalWantedDone()} " +
                                "pieceLength=${runCatching { torrentHandle.torrentFile()?.pieceLength() }.getOrNull()}",
                        )
                    }
                }
            } else if (!fullUnlocked) {
                applyStreamingPieceWindow(torrentHandle, fileIndex, fileSize, unlockFullFile = true)
                synchronized(lock) { fullFileUnlocked = true }
            }
        }

        // Seeding wins over ready, and ready wins over buffering. With no file selected, the
        // previous status text is kept.
        val statusText = when {
            status.isSeeding -> "Seeding"
            ready -> "Ready to play while downloading"
            // The percentage is relative to READY_BYTES and capped at 99. For example, 6 MiB
            // contiguous shows 75%.
            file != null -> "Buffering ${(100 * contiguous / READY_BYTES).toInt().coerceIn(0, 99)}% · ${formatRate(rate)} · ${peers} peers"
            else -> latest.status
        }
        // Logs only on the tick where the state moves from loading to ready.
        if (ready && wasLoading) {
            CrashLogger.log(
                "Torrent buffer ready contiguous=$contiguous fileLength=${file?.length()} " +
                    "wantedDone=${status.totalWantedDone()} peers=$peers",
            )
        }
        // While buffering, the stream URL is null. Once ready it is the server's URL, or the
        // previous URL if there is no server.
        publish(
            latest.copy(
                status = statusText,
                progress = if (ready) 0f else (contiguous / READY_BYTES.toFloat()).coerceIn(0f, 0.99f),
                downloadRate = rate,
                peers = peers,
                streamUrl = if (ready) localStream?.url ?: latest.streamUrl else null,
                isLoading = !ready,
            ),
        )
    }

    /**
     * Counts whole pieces from the file's first piece while they are present, then subtracts the
     * file's offset inside that first piece. For example, with 4 MiB pieces, a file that starts 1
     * MiB into piece 2, pieces 2 and 3 present and piece 4 missing, the result is 8 − 1 = 7 MiB.
     * It returns 0 on any failure.
     */
    private fun contiguousFileBytes(
        torrentHandle: TorrentHandle,
        fileIndex: Int,
        fileSize: Long,
    ): Long {
        if (fileIndex < 0 || fileSize <= 0L || !torrentHandle.isValid) {
            return 0L
        }
        return runCatching {
            val info = torrentHandle.torrentFile() ?: return 0L
            val pieceLength = info.pieceLength().toLong().coerceAtLeast(1L)
            val map = info.mapFile(fileIndex, 0L, 1)
            var piece = map.piece()
            val startInPiece = map.start().coerceAtLeast(0L)
            if (piece < 0 || piece >= info.numPieces()) {
                return 0L
            }
            if (!torrentHandle.havePiece(piece)) {
                return 0L
            }
            var total = 0L
            while (piece < info.numPieces() && torrentHandle.havePiece(piece)) {
                total += pieceLength
                // Stops as soon as the prefix covers the whole file, so pieces past the file's end
                // are never counted.
                if (total - startInPiece >= fileSize) {
                    return fileSize
                }
                piece++
            }
            (total - startInPiece).coerceIn(0L, fileSize)
        }.onFailure { error ->
            CrashLogger.log("Contiguous byte check failed: ${error.javaClass.simpleName}: ${error.message}")
        }.getOrDefault(0L)
    }

    /**
     * Runs the block inline when already on the worker, which keeps events handled in order from
     * there. Otherwise it queues the block, and any failure is only logged.
     */
    private fun runOnWorker(executor: ScheduledExecutorService, block: () -> Unit) {
        if (Thread.currentThread().name == TORRENT_THREAD) {
            block()
        } else {
            executor.execute {
                runCatching { block() }.onFailure { error ->
                    CrashLogger.log("Torrent worker failed: ${error.javaClass.simpleName}: ${error.message}")
                }
            }
        }
    }

    /**
     * latest and onState are both updated on the main thread. A publish from the worker is
     * therefore posted, and latest changes only when the main looper runs it.
     */
    private fun publish(next: StreamPlaybackUiState) {
        fun update() {
            latest = next
            onState(next)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update()
        } else {
            mainHandler.post { update() }
        }
    }

    /**
     * Runs once. Later calls return straight away because of the compareAndSet.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        CrashLogger.clearSensitiveOperation()
        synchronized(lock) {
            val executor = worker
            worker = null
            if (executor != null) {
                // Teardown runs on the worker with a 3 s wait for it, then the executor is
                // shut down whether or not that wait succeeded; if it did not finish, the
                // session is stopped here instead.
                val tornDown = runCatching {
                    executor.submit(Runnable {
                        runCatching { handle?.pause() }
                        handle = null
                        selected = null
                        selectedFileIndex = -1
                        selectedFileSize = 0L
                        availablePrefixBytes = 0L
                        runCatching { session?.stop() }
                        session = null
                    }).get(3, TimeUnit.SECONDS)
                }.isSuccess
                // shutdownNow also cancels the scheduled refresh and interrupts the worker thread.
                runCatching { executor.shutdownNow() }
                if (!tornDown) {
                    runCatching { handle?.pause() }
                    handle = null
                    runCatching { session?.stop() }
                    session = null
                }
            } else {
                // With no worker, nothing ran on a worker, so everything is reset inline.
                runCatching { handle?.pause() }
                handle = null
                selected = null
                selectedFileIndex = -1
                selectedFileSize = 0L
                availablePrefixBytes = 0L
                runCatching { session?.stop() }
                session = null
            }
            // The server stops after the session, and both flags are cleared.
            runCatching { server?.stop() }
            server = null
            sessionReady.set(false)
            sessionInitStarted.set(false)
        }
    }

    private companion object {
        /**
         * Ready threshold, and also the denominator for the buffering percentage and progress.
         */
        const val READY_BYTES = 8L * 1024L * 1024L
        const val LISTEN_PORT = 6881
        const val FETCH_TIMEOUT_SEC = 45
        /**
         * runOnWorker compares thread names with this value to decide whether to run a block
         * inline.
         */
        const val TORRENT_THREAD = "cinemize-torrent"

        /**
         * The only alert types passed to the listener, and each one has a case in snapshotAlert.
         */
        val INTERESTING_ALERTS = intArrayOf(
            AlertType.ADD_TORRENT.swig(),
            AlertType.METADATA_RECEIVED.swig(),
            AlertType.METADATA_FAILED.swig(),
            AlertType.TORRENT_FINISHED.swig(),
            AlertType.TORRENT_ERROR.swig(),
            AlertType.FILE_ERROR.swig(),
            AlertType.TRACKER_REPLY.swig(),
            AlertType.TRACKER_ERROR.swig(),
        )

        /** Session settings for phones; DHT and incoming connections stay off when only loopback is available. */
        private fun buildPhoneSessionSettings(listenSpec: String): SettingsPack {
            // A loopback listen address means there is no usable network interface. DHT, incoming
            // TCP and uTP, and outgoing uTP are then off.
            val lanOnly = listenSpec.startsWith("127.")
            return SettingsPack().apply {
                setEnableDht(!lanOnly)
                // Local peer discovery, UPnP and NAT-PMP are always off. Outgoing TCP is always
                // on.
                setEnableLsd(false)
                setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
                setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), !lanOnly)
                setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), !lanOnly)
                setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), !lanOnly)
                setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true)
                // Lets the session fall back to a port chosen by the system when the listen port
                // cannot be bound.
                setBoolean(settings_pack.bool_types.listen_system_port_fallback.swigValue(), true)
                setBoolean(settings_pack.bool_types.prefer_udp_trackers.swigValue(), false)
                listenInterfaces(listenSpec)
                connectionsLimit(100)
                // Allows at most three active torrents, one of them downloading and one seeding.
                activeLimit(3)
                activeDownloads(1)
                activeSeeds(1)
                activeDhtLimit(if (lanOnly) 0 else 60)
                maxPeerlistSize(800)
                alertQueueSize(1500)
                validateHttpsTrackers(true)
                // Caps accepted metadata at 4 MiB.
                setMaxMetadataSize(4 * 1024 * 1024)
            }
        }

        /**
         * Lists IPv4 addresses of interfaces that are up and not loopback, ranked by interface
         * name. Wi-Fi, ethernet and similar names come first at 0, unknown names at 1, mobile
         * names at 2 and tunnel or VPN names at 3. Loopback and link-local addresses are dropped.
         * Any exception yields an empty list, which leads to a loopback listen address.
         */
        fun candidateIpv4s(): List<String> = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .asSequence()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { ni ->
                    val name = ni.name.lowercase(Locale.ROOT)
                    // The prefix checks run in order. A name such as "wlan-vpn" gets 0, because
                    // the first branch matches first.
                    val weight = when {
                        name.startsWith("wlan") || name.startsWith("wifi") ||
                            name.startsWith("eth") || name.startsWith("en") ||
                            name.startsWith("ap") -> 0
                        name.startsWith("rmnet") || name.startsWith("ccmni") ||
                            name.startsWith("mobile") || name.contains("radio") -> 2
                        name.startsWith("tun") || name.startsWith("ppp") ||
                            name.startsWith("wg") || name.contains("vpn") -> 3
                        else -> 1
                    }
                    runCatching { Collections.list(ni.inetAddresses) }.getOrDefault(emptyList())
                        .asSequence()
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { it.hostAddress }
                        .filter { !it.startsWith("127.") && !it.startsWith("169.254.") }
                        .map { weight to it }
                }
                .sortedBy { it.first }
                .map { it.second }
                .distinct()
                .toList()
        }.getOrDefault(emptyList())

        fun primaryIpv4(): String? = candidateIpv4s().firstOrNull()

        /**
         * Looks for so= first, then fileIdx= or fileIndex=. The parameter must follow the start, &
         * or ?. For example, "&so=3" gives 3, but "also=5" does not match because a letter comes
         * before "so". A number too large for Int falls through to the second pattern.
         */
        fun parseFileIndex(magnet: String): Int? =
            Regex("""(?:^|[&?])so=(\d+)""", RegexOption.IGNORE_CASE).find(magnet)
                ?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?: Regex("""(?:^|[&?])fileIdx(?:ex)?=(\d+)""", RegexOption.IGNORE_CASE).find(magnet)
                ?.groupValues?.getOrNull(1)?.toIntOrNull()

        /**
         * Uses 1024-based units. For example, 512000 gives "500 KB/s" and 1572864 gives "1.5
         * MB/s". The decimal separator follows the default locale.
         */
        fun formatRate(bytesPerSecond: Long): String {
            if (bytesPerSecond <= 0L) return "0 KB/s"
            val kib = bytesPerSecond / 1024.0
            return if (kib >= 1024) {
                String.format("%.1f MB/s", kib / 1024.0)
            } else {
                String.format("%.0f KB/s", kib)
            }
        }
    }

    /**
     * Lets refresh destructure the four selection fields read in a single locked step.
     */
    private data class SelectedFileSnapshot(
        val file: File?,
        val fileIndex: Int,
        val fileSize: Long,
        val fullUnlocked: Boolean,
    )

    /**
     * Plain values copied from alerts on the callback thread, so the worker never touches alert
     * objects after the callback returns.
     */
    private sealed class AlertEvent {
        /**
         * infoHash is null when the alert's handle was invalid or unreadable, and resolveHandle
         * then falls back to the current handle.
         */
        data class AddOk(val infoHash: Sha1Hash?) : AlertEvent()
        data class AddFailed(val message: String) : AlertEvent()
        data class MetadataOk(val infoHash: Sha1Hash?) : AlertEvent()
        data class MetadataFailed(val message: String) : AlertEvent()
        data class TorrentError(val message: String) : AlertEvent()
        data class FileError(val message: String) : AlertEvent()
        data class TrackerReply(val peers: Int?) : AlertEvent()
        data class TrackerError(val timesInRow: Int?) : AlertEvent()
        data object Finished : AlertEvent()
    }
}
