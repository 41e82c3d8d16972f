/*
 * Plays either a direct link or local file, or a magnet link, and publishes one UI state through a
 * StateFlow. Direct sources are checked and turned into a streamUrl at once. Magnets go to
 * TorrentPlaybackService over Messenger IPC after the service is started and bound. On connection
 * the engine registers its reply messenger (what=1), sends any deferred clear (what=4), then sends
 * any pending magnet (what=3). Service replies (what=100) are applied only while mode is Torrent,
 * and close() unregisters (what=2), clears, unbinds and stops the service, after which no new
 * binding is made.
 */
package com.oblafen.streamforge.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.core.content.ContextCompat
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.torrent.TorrentIpc
import com.oblafen.streamforge.torrent.TorrentPlaybackService
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StreamPlaybackEngine(context: Context) : Closeable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(StreamPlaybackUiState())
    val state: StateFlow<StreamPlaybackUiState> = _state.asStateFlow()

    private val closed = AtomicBoolean(false)

    private var serviceMessenger: Messenger? = null

    private var bound = false
    private var bindRequested = false
    /**
     * Set when a clear is requested before any connection exists, so the first connection sends
     * what=4 before a pending magnet is dispatched.
     */
    private var clearWhenBound = false

    /**
     * Magnet held until onServiceConnected, because startMagnet may run before the binding
     * completes; clearTorrentRemote drops it so a switch away cancels it.
     */
    private var pendingMagnet: String? = null
    /**
     * Only read to log its length when the service disconnects; it is never resent.
     */
    private var lastMagnet: String? = null

    /**
     * Written by the public play and clear methods and read in the IPC callbacks, where it decides
     * whether torrent events may touch the state.
     */
    @Volatile
    private var mode: Mode = Mode.Idle

    private val replyMessenger: Messenger = Messenger(
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // 100: state update from the torrent service
                if (msg.what != 100) return
                // Drops late replies after a switch to direct or idle playback, so a torrent
                // update cannot overwrite the direct-playback state.
                if (mode != Mode.Torrent) {
                    CrashLogger.log("Ignoring torrent state update while mode=$mode")
                    return
                }
                val state = TorrentIpc.bundleToState(msg.data)
                _state.value = state
                // The sensitive-operation mark is cleared only on a final error: the error is
                // non-blank and the service reports loading finished.
                if (state.error != null && state.error.isNotBlank() && !state.isLoading) {
                    CrashLogger.clearSensitiveOperation()
                }
            }
        },
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A connection that arrives after close() is ignored; its binding was already released
            // there.
            if (closed.get()) return
            serviceMessenger = Messenger(service)
            bound = true
            CrashLogger.log("Torrent service connected")
            // 1: register the reply messenger
            send(
                Message.obtain(null, 1).apply { replyTo = replyMessenger },
            )
            // The order matters: replies are registered first, then a clear left from an earlier
            // direct or idle switch runs, and only then the new magnet is sent, so the clear
            // cannot cancel it.
            if (clearWhenBound) {
                clearWhenBound = false
                // 4: clear the torrent session
                send(Message.obtain(null, 4))
            }
            val pending = pendingMagnet
            pendingMagnet = null
            if (!pending.isNullOrBlank()) {
                dispatchMagnet(pending)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            CrashLogger.log("Torrent service disconnected")
            serviceMessenger = null
            bound = false
            if (closed.get()) return
            if (mode != Mode.Torrent) return
            val magnet = lastMagnet
            // Busy means still loading or already streaming; only then does a lost service become
            // an error with the stream URL removed, and there is no automatic rebind.
            val wasBusy = _state.value.isLoading || _state.value.streamUrl != null
            if (wasBusy) {
                CrashLogger.log("Torrent service died during playback; not auto-retrying (magnetLen=${magnet?.length ?: 0})")
                CrashLogger.clearSensitiveOperation()
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Could not prepare this torrent. Try another source.",
                    streamUrl = null,
                )
            }
        }

        // A dead binding is handled exactly like a disconnect.
        override fun onBindingDied(name: ComponentName) {
            onServiceDisconnected(name)
        }

        override fun onNullBinding(name: ComponentName) {
            CrashLogger.log("Torrent service null binding")
            serviceMessenger = null
            bound = false
            if (mode != Mode.Torrent) return
            // Replaces the whole state, so progress, peers and status go back to their defaults.
            _state.value = StreamPlaybackUiState(
                error = "Torrent playback is unavailable on this device.",
            )
        }
    }

    fun refreshSession() {
    }

    /**
     * Accepts only http, https or file: links, case-insensitive after trimming; other input sets
     * an error but keeps the rest of the previous state.
     */
    fun playDirectUrl(url: String) {
        // Switching mode first makes in-flight torrent replies be ignored; clearTorrentRemote then
        // drops any pending magnet and clears or defers clearing the remote session.
        mode = Mode.Direct
        lastMagnet = null
        clearTorrentRemote()
        CrashLogger.clearSensitiveOperation()
        val trimmed = url.trim()
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true) &&
            !trimmed.startsWith("file:", ignoreCase = true)
        ) {
            _state.value = _state.value.copy(
                error = "This source is not a playable link.",
                isLoading = false,
                streamUrl = null,
            )
            return
        }
        val name = runCatching {
            Uri.parse(trimmed).lastPathSegment?.substringBefore("?")
        }.getOrNull()
        CrashLogger.log("playDirectUrl length=${trimmed.length}")
        val status = if (trimmed.startsWith("file:", ignoreCase = true)) {
            "Starting offline video…"
        } else {
            "Starting video…"
        }
        // A fresh state resets progress, peers, error and loading from the previous session.
        _state.value = StreamPlaybackUiState(
            status = status,
            selectedFile = name,
            streamUrl = trimmed,
        )
    }

    /**
     * Plays a local file by its canonical absolute path, if it still exists.
     */
    fun playLocalFile(file: File) {
        mode = Mode.Direct
        lastMagnet = null
        clearTorrentRemote()
        CrashLogger.clearSensitiveOperation()
        // If canonicalization throws, the file as given is used.
        val canonical = runCatching { file.canonicalFile }.getOrElse { file }
        if (!canonical.exists() || !canonical.isFile) {
            _state.value = _state.value.copy(
                error = "Offline file is missing. Try downloading again.",
                isLoading = false,
                streamUrl = null,
            )
            return
        }
        // The streamUrl is a plain absolute path, not a file: URI as in playDirectUrl.
        val filePath = canonical.absolutePath
        CrashLogger.log("playLocalFile bytes=${canonical.length()} path=$filePath")
        val status = "Starting offline video…"
        _state.value = StreamPlaybackUiState(
            status = status,
            selectedFile = canonical.name,
            streamUrl = filePath,
        )
    }

    /**
     * Routes "magnet:?" input to the torrent path and http(s) input to playDirectUrl; file: links
     * are accepted only when playDirectUrl is called directly.
     */
    fun processInput(input: String) {
        val trimmed = input.trim()
        when {
            trimmed.startsWith("magnet:?", ignoreCase = true) -> startMagnet(trimmed)
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> playDirectUrl(trimmed)
            else -> _state.value = _state.value.copy(
                error = "This source is not a playable magnet or stream link.",
                isLoading = false,
                streamUrl = null,
            )
        }
    }

    /**
     * Uses the same steps as the direct paths, then publishes a fresh "Ready" state.
     */
    fun clearPlayback() {
        mode = Mode.Idle
        clearTorrentRemote()
        CrashLogger.clearSensitiveOperation()
        lastMagnet = null
        _state.value = StreamPlaybackUiState(status = "Ready")
    }

    private fun startMagnet(magnet: String) {
        CrashLogger.log("startMagnet length=${magnet.length} (via :torrent service)")
        mode = Mode.Torrent
        lastMagnet = magnet
        // A fresh loading state is set before binding, so a bind failure in ensureBound can turn
        // it into an error through copy.
        _state.value = StreamPlaybackUiState(
            isLoading = true,
            status = "Fetching torrent metadata…",
        )
        // This mark is cleared on every error path and whenever playback switches away.
        CrashLogger.markSensitiveOperation("torrent_playback")
        ensureBound()
        // If a connection already exists the magnet is sent now; otherwise onServiceConnected
        // sends it from pendingMagnet.
        if (bound && serviceMessenger != null) {
            dispatchMagnet(magnet)
        } else {
            pendingMagnet = magnet
        }
    }

    /**
     * Sends what=3 with the magnet under the "magnet" key; if send fails (no messenger or
     * RemoteException), loading stops with an error.
     */
    private fun dispatchMagnet(magnet: String) {
        // 3: start playback of the given magnet
        val msg = Message.obtain(null, 3).apply {
            data = Bundle().apply { putString("magnet", magnet) }
            replyTo = replyMessenger
        }
        if (!send(msg)) {
            CrashLogger.clearSensitiveOperation()
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Torrent playback is unavailable on this device.",
            )
        }
    }

    /**
     * With a live connection the clear is sent at once; when not bound it is deferred through
     * clearWhenBound until the next connection.
     */
    private fun clearTorrentRemote() {
        pendingMagnet = null
        if (bound && serviceMessenger != null) {
            send(Message.obtain(null, 4))
        } else if (!bound) {
            clearWhenBound = true
        }
    }

    /**
     * Starts the service as a foreground service, falling back to startService, and binds only
     * when no connection exists yet.
     */
    private fun ensureBound(forceRestart: Boolean = false) {
        if (closed.get()) return
        if (bound && !forceRestart) return
        val intent = Intent(appContext, TorrentPlaybackService::class.java)
        runCatching {
            ContextCompat.startForegroundService(appContext, intent)
        }.onFailure { err ->
            CrashLogger.log("startForegroundService failed: ${err.javaClass.simpleName}: ${err.message}")
            runCatching { appContext.startService(intent) }
        }
        if (!bound) {
            // Records that unbindService is needed in close(), even if the connection never
            // arrives.
            bindRequested = true
            val ok = runCatching {
                appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            }.getOrDefault(false)
            // bindService returning false or throwing both end loading with an error.
            if (!ok) {
                CrashLogger.log("bindService(TorrentPlaybackService) failed")
                CrashLogger.clearSensitiveOperation()
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Torrent playback is unavailable on this device.",
                )
            }
        }
    }

    /**
     * Returns false when there is no messenger or the binder throws RemoteException; true only
     * means the message was handed to the binder.
     */
    private fun send(msg: Message): Boolean {
        val m = serviceMessenger ?: return false
        return try {
            m.send(msg)
            true
        } catch (e: RemoteException) {
            CrashLogger.log("Torrent IPC send failed: ${e.message}")
            false
        }
    }

    override fun close() {
        // compareAndSet makes close() run once; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        mode = Mode.Idle
        CrashLogger.clearSensitiveOperation()
        pendingMagnet = null
        lastMagnet = null
        // Goodbye (what=2) and then clear (what=4) are sent only while bound; send failures are
        // swallowed.
        if (bound) {
            runCatching {
                // 2: unregister the reply messenger
                val bye = Message.obtain(null, 2).apply { replyTo = replyMessenger }
                send(bye)
                send(Message.obtain(null, 4))
            }
        }
        if (bindRequested) {
            runCatching { appContext.unbindService(connection) }
            bindRequested = false
        }
        // The connection flags are reset directly here rather than left to a callback.
        bound = false
        serviceMessenger = null
        runCatching {
            appContext.stopService(Intent(appContext, TorrentPlaybackService::class.java))
        }
        // Removes only work posted to mainHandler; the reply messenger's own handler is a separate
        // Handler.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Only Torrent lets service replies and connection-loss handling change the published state.
     */
    private enum class Mode {
        Idle,
        Direct,
        Torrent,
    }
}
