/*
 * Runs a foreground service that lazily creates a LocalTorrentEngine on the first start-magnet
 * request and relays each state the engine reports to registered client Messengers. Clients
 * register and send commands through the Messenger returned by onBind. Incoming messages and
 * engine callbacks both run on the main looper. The ongoing notification is posted in onCreate,
 * and its text is refreshed on each command and state change under one id. onDestroy closes the
 * engine and removes the notification.
 */
package com.oblafen.streamforge.torrent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.R
import com.oblafen.streamforge.playback.StreamPlaybackUiState
import java.util.concurrent.CopyOnWriteArrayList

/** Hosts the local torrent engine in a foreground service and talks to clients over a Messenger. */
class TorrentPlaybackService : Service() {

    /**
     * Engine callbacks are posted through this handler so that broadcasting and notification
     * updates run on the main looper, the same thread that handles incoming messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets broadcast iterate while unregister or dead-client removal changes the
     * list, without a ConcurrentModificationException.
     */
    private val clients = CopyOnWriteArrayList<Messenger>()
    /**
     * Null until ensureEngine first succeeds, and again after onDestroy; clear-torrent on a null
     * engine only updates the notification.
     */
    private var engine: LocalTorrentEngine? = null
    /**
     * Set only after startForeground succeeds, so later status changes just re-post the
     * notification and leaveForeground knows whether to stop.
     */
    private var foreground = false

    // Message codes: 1 = register, 2 = unregister, 3 = start magnet, 4 = clear torrent.
    private val incoming = object : Handler(Looper.getMainLooper()) {
        // Register uses addIfAbsent, so a client that registers twice receives each broadcast
        // once; register and unregister do nothing when replyTo is null.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    msg.replyTo?.let { clients.addIfAbsent(it) }
                    CrashLogger.log("Torrent client registered clients=${clients.size}")
                }
                3 -> {
                    // A missing "magnet" extra becomes an empty string, which is still passed to
                    // the engine; only its length is logged.
                    val magnet = msg.data.getString("magnet").orEmpty()
                    CrashLogger.log("Torrent service START_MAGNET length=${magnet.length}")
                    // The notification is refreshed before engine creation, so it shows progress
                    // even when creation fails.
                    enterForeground("Preparing torrent…")
                    val running = ensureEngine()
                    // If engine construction threw, clients get one non-loading error state
                    // instead of a crash.
                    if (running == null) {
                        broadcast(StreamPlaybackUiState(error = "Torrent playback is unavailable on this device.", isLoading = false))
                    } else {
                        running.startMagnet(magnet)
                    }
                }
                4 -> {
                    engine?.clearTorrent()
                    enterForeground("Ready")
                }
                2 -> msg.replyTo?.let { clients.remove(it) }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Its binder is what onBind returns, so every bound client talks to the same incoming handler.
     */
    private val messenger = Messenger(incoming)

    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)
        CrashLogger.log("TorrentPlaybackService onCreate pid=${android.os.Process.myPid()} process=${applicationInfo.processName}")
        ensureChannel()
        // Entering foreground immediately keeps a started service within the platform's deadline
        // for calling startForeground.
        enterForeground("Starting torrent engine…")
    }

    override fun onBind(intent: Intent): IBinder {
        CrashLogger.log("TorrentPlaybackService onBind")
        return messenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enterForeground("Starting torrent engine…")
        // START_STICKY lets the system recreate the service after it is killed; the intent may
        // then be null, and it is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        CrashLogger.log("TorrentPlaybackService onDestroy")
        // Errors from close are swallowed so the notification is still removed and super.onDestroy
        // still runs.
        runCatching { engine?.close() }
        engine = null
        leaveForeground()
        super.onDestroy()
    }

    private fun ensureEngine(): LocalTorrentEngine? {
        // Reuses the existing engine, so only the first start-magnet pays for construction.
        engine?.let { return it }
        val created = runCatching {
            CrashLogger.log("Creating LocalTorrentEngine")
            LocalTorrentEngine(this) { state ->
                mainHandler.post {
                    broadcast(state)
                    // An error with no URL and no loading shows "Torrent idle". A URL or loading
                    // state shows the engine's status, or "Streaming torrent…" if the status is
                    // blank. Any other state keeps the previous text.
                    when {
                        state.error != null && state.streamUrl == null && !state.isLoading ->
                            enterForeground("Torrent idle")
                        state.streamUrl != null || state.isLoading ->
                            enterForeground(state.status.ifBlank { "Streaming torrent…" })
                    }
                }
            }
        }.getOrElse { error ->
            CrashLogger.log("LocalTorrentEngine create failed: ${error.javaClass.simpleName}: ${error.message}")
            // The engine stays null, so the next start-magnet retries construction.
            return null
        }
        engine = created
        CrashLogger.log("LocalTorrentEngine ready")
        return created
    }

    private fun broadcast(state: StreamPlaybackUiState) {
        // Clients that fail are collected and removed after the loop; each client gets its own
        // message built by TorrentIpc.stateMessage.
        val dead = mutableListOf<Messenger>()
        for (client in clients) {
            try {
                client.send(TorrentIpc.stateMessage(state))
            } catch (_: RemoteException) {
                dead.add(client)
            }
        }
        clients.removeAll(dead.toSet())
    }

    private fun ensureChannel() {
        // Re-creating an existing channel id updates its name and description rather than failing,
        // so each onCreate may call this.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Torrent playback",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while Cinemize prepares a torrent stream"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun enterForeground(status: String) {
        val notification = buildNotification(status)
        // Once in the foreground, only the notification content is replaced via notify under the
        // same id.
        if (foreground) {
            val manager = getSystemService(NotificationManager::class.java)
            manager?.notify(NOTIFICATION_ID, notification)
            return
        }
        runCatching {
            // From Q onward the data-sync service type is passed; earlier versions pass 0.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
            foreground = true
            CrashLogger.log("Torrent service entered foreground")
        }.onFailure { error ->
            CrashLogger.log("Torrent foreground failed: ${error.javaClass.simpleName}: ${error.message}")
            // If the typed call throws, the plain startForeground is tried. If that also fails,
            // foreground stays false and the next status change retries.
            runCatching {
                startForeground(NOTIFICATION_ID, notification)
                foreground = true
            }.onFailure { fallback ->
                CrashLogger.log("Torrent foreground fallback failed: ${fallback.javaClass.simpleName}: ${fallback.message}")
            }
        }
    }

    private fun leaveForeground() {
        if (!foreground) return
        runCatching {
            // REMOVE also clears the notification; a failure is ignored and the flag still resets.
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        foreground = false
    }

    private fun buildNotification(status: String): Notification {
        // Request code 0 with UPDATE_CURRENT gives every built notification the same
        // PendingIntent, updated in place.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                // Tapping the notification opens MainActivity and clears any activities above an
                // existing instance.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cinemize)
            .setContentTitle("Cinemize")
            .setContentText(status)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        /**
         * Shared by startForeground and notify so each update replaces the same notification.
         */
        private const val NOTIFICATION_ID = 4416
        private const val CHANNEL_ID = "cinemize_torrent"
    }
}
