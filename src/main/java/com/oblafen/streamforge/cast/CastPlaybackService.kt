/*
 * Runs a foreground service that mirrors a Cast session's state into a media-style notification
 * and a media session, and turns taps on either into calls on the app's cast controller. onCreate
 * creates the channel and goes foreground. It then either stops at once or builds the session, a
 * collector on the controller's state flow and a once-a-second clock tick, all on one main-thread
 * scope. Each state emission rewrites the session's metadata and playback state and reposts the
 * notification. Notification buttons return through onStartCommand as intent actions. onDestroy
 * tears everything down in a fixed order and may then stop the receiver.
 */
package com.oblafen.streamforge.cast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.R
import com.oblafen.streamforge.StreamForgeApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a notification and a media session for an active Cast session
 * and forwards their transport commands to [CastPlaybackController].
 *
 * Whether the service keeps running is decided by [CastSessionPolicy].
 */
class CastPlaybackService : Service() {

    /**
     * SupervisorJob keeps a failure in the collector or the clock loop from cancelling the other;
     * Main.immediate keeps session and notification updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Both jobs are kept so onDestroy can cancel them; they stay null if onCreate stops early.
     */
    private var collectJob: Job? = null
    private var clockJob: Job? = null
    /**
     * Null until onCreate passes the live-session check and again after onDestroy; every use goes
     * through ?., so the first notification is built with a null session token.
     */
    private var mediaSession: MediaSessionCompat? = null
    /** True once the media session is active; play commands are ignored before that. */
    private var transportReady = false
    /**
     * Set only after a startForeground call succeeds; enterForeground uses it to choose between
     * promoting the service and just reposting, and leaveForeground skips stopForeground while it
     * is false.
     */
    private var foreground = false

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        val receiver = controller()
        // A default state lets the notification be built, and foreground entered, even when no
        // controller is reachable.
        val state = receiver?.state?.value ?: CastPlaybackState()
        // Go foreground first; the service may have been started with startForegroundService.
        enterForeground(state)
        // On this path the service stops before any media session or job exists, so onDestroy only
        // has the foreground notification to remove.
        if (receiver == null || !CastSessionPolicy.shouldKeepNotification(state.connected,
                receiver.stopping)) {
            CrashLogger.log("CastPlaybackService ignored start; no live Cast session")
            stopSelf()
            return
        }
        // Previous and next are mapped to the same 10-second seeks as rewind and fast forward, not
        // to track changes.
        val session = MediaSessionCompat(this, "cinemize-cast")
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                // Play is gated by shouldHonorPlay and sent as pause(false); pause, stop and seeks
                // are forwarded without a gate.
                if (shouldHonorPlay()) controller()?.pause(false)
            }
            override fun onPause() {
                controller()?.pause(true)
            }
            override fun onStop() {
                controller()?.stop()
            }
            override fun onSeekTo(pos: Long) {
                controller()?.seekTo(pos)
            }
            override fun onRewind() {
                controller()?.seekBy(-10)
            }
            override fun onFastForward() {
                controller()?.seekBy(10)
            }
            override fun onSkipToPrevious() {
                controller()?.seekBy(-10)
            }
            override fun onSkipToNext() {
                controller()?.seekBy(10)
            }
            override fun onCustomAction(action: String?, extras: Bundle?) {
                // These strings match the notification actions handled in onStartCommand, so both
                // paths seek by the same 10 seconds.
                when (action) {
                    "com.oblafen.streamforge.cast.SEEK_BACK" -> controller()?.seekBy(-10)
                    "com.oblafen.streamforge.cast.SEEK_FORWARD" -> controller()?.seekBy(10)
                }
            }
        })
        // Order matters: state is set before the session becomes active, transportReady only after
        // activation so play commands during setup are dropped, and the second enterForeground
        // reposts the notification now that MediaStyle can get the session token.
        mediaSession = session
        updatePlaybackState(state)
        session.isActive = true
        transportReady = true
        enterForeground(state)

        // The policy is checked on every emission; return@collect only ends the current emission,
        // so collection continues until the scope is cancelled in onDestroy.
        collectJob = scope.launch {
            receiver.state.collect { next ->
                if (!CastSessionPolicy.shouldKeepNotification(next.connected, receiver.stopping)) {
                    stopSelf()
                    return@collect
                }
                updatePlaybackState(next)
                enterForeground(next)
            }
        }
        // Asks the controller to refresh its clock each second; the loop ends only when clockJob
        // or the scope is cancelled, which delay observes.
        clockJob = scope.launch {
            while (true) {
                controller()?.refreshClock()
                delay(1_000)
            }
        }
        CrashLogger.log("CastPlaybackService started")
    }

    /**
     * Notification buttons arrive here through serviceAction intents. The command is applied
     * first, then the live-session check decides whether to keep running. START from the companion
     * matches no branch and only runs that check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.oblafen.streamforge.cast.STOP" -> {
                controller()?.stop()
                stopSelf()
                return START_NOT_STICKY
            }
            "com.oblafen.streamforge.cast.SEEK_BACK" -> controller()?.seekBy(-10)
            "com.oblafen.streamforge.cast.SEEK_FORWARD" -> controller()?.seekBy(10)
            "com.oblafen.streamforge.cast.TOGGLE" -> controller()?.togglePause()
        }
        // Stop when there is no live Cast session to show.
        val receiver = controller()
        val state = receiver?.state?.value
        if (receiver == null || state == null || !CastSessionPolicy.shouldKeepNotification(
                state.connected, receiver.stopping)) {
            stopSelf()
            return START_NOT_STICKY
        }
        enterForeground(state)
        // START_NOT_STICKY means the system does not recreate the service after killing it; start
        // has to be called again.
        return START_NOT_STICKY
    }

    /** Removing the app from recents does not end casting. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // If the notification ends while the TV session is still live, stop the receiver too.
        val receiver = controller()
        // Evaluated before teardown, while the controller's state is still read as it was when the
        // notification ended; the stop call itself comes last.
        val shouldStopReceiver = receiver != null && receiver.state.value.let { state ->
            CastSessionPolicy.shouldStopReceiverWhenNotificationEnds(state.connected, receiver.stopping)
        }
        // Cleared first so a play command arriving during teardown is ignored.
        transportReady = false
        collectJob?.cancel()
        clockJob?.cancel()
        // Cancelling the scope also covers any child launched besides the two tracked jobs.
        scope.cancel()
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        leaveForeground()
        if (shouldStopReceiver) {
            CrashLogger.log("Cast notification ended while TV was still live; stopping receiver")
            receiver?.stop()
        }
        CrashLogger.log("CastPlaybackService stopped")
        super.onDestroy()
    }

    /**
     * Play is honoured only once transport is ready, a controller exists and the policy accepts
     * its connected, stopping and mediaLoaded values.
     */
    private fun shouldHonorPlay(): Boolean {
        if (!transportReady) return false
        val receiver = controller() ?: return false
        val state = receiver.state.value
        return CastSessionPolicy.shouldHonorPlayCommand(state.connected, receiver.stopping,
            state.mediaLoaded)
    }

    /**
     * Null when the application is not a StreamForgeApp or hasCastPlayback is false, which turns
     * every transport call in this class into a no-op.
     */
    private fun controller(): CastPlaybackController? =
        (application as? StreamForgeApp)?.takeIf { it.hasCastPlayback }?.castPlayback

    private fun ensureChannel() {
        // Creating a channel that already exists with this id does not reset it, so calling this
        // on every onCreate is harmless.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Casting",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Controls the Cinemize session playing on your TV"
                setShowBadge(false)
            }
        )
    }

    /**
     * The first successful call promotes the service; later calls reuse NOTIFICATION_ID, so notify
     * replaces the notification in place.
     */
    private fun enterForeground(state: CastPlaybackState) {
        val notification = buildNotification(state)
        if (foreground) {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, notification)
            return
        }
        // A throw from the typed call is logged and the untyped call is tried once; if both throw,
        // foreground stays false and the next enterForeground tries again.
        try {
            // A foreground service type is only passed from Android 10 on.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                } else 0,
            )
            foreground = true
        } catch (t: Throwable) {
            CrashLogger.log("Cast foreground failed: ${t.javaClass.simpleName}: ${t.message}")
            // Fall back to the untyped call if the typed one failed.
            try {
                startForeground(NOTIFICATION_ID, notification)
                foreground = true
            } catch (_: Throwable) {}
        }
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification; errors are swallowed and the flag is
     * cleared either way.
     */
    private fun leaveForeground() {
        if (!foreground) return
        try {
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }
        foreground = false
    }

    private fun updatePlaybackState(state: CastPlaybackState) {
        // Paused state is reported with speed 0 so media controllers do not advance the position;
        // playing uses the receiver's playbackSpeed from positionMs.
        val playbackState = if (state.paused) PlaybackStateCompat.STATE_PAUSED
        else PlaybackStateCompat.STATE_PLAYING
        mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    state.title.ifBlank { "Cinemize" })
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    CastPlaybackIntents.notificationText(state.deviceName, state.paused))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs)
                .build()
        )
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(
                    playbackState,
                    state.positionMs,
                    if (state.paused) 0f else state.playbackSpeed,
                )
                .build()
        )
    }

    private fun buildNotification(state: CastPlaybackState): Notification {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent; SINGLE_TOP with
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                .putExtra("open_cast_player", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Each button gets its own request code and action, both routed back to onStartCommand.
        val back = serviceAction("com.oblafen.streamforge.cast.SEEK_BACK", 1)
        val playPause = serviceAction("com.oblafen.streamforge.cast.TOGGLE", 2)
        val forward = serviceAction("com.oblafen.streamforge.cast.SEEK_FORWARD", 3)
        val stop = serviceAction("com.oblafen.streamforge.cast.STOP", 4)

        val builder = NotificationCompat.Builder(
            this,
            CHANNEL_ID,
        )
            .setSmallIcon(R.drawable.ic_stat_cinemize)
            .setContentTitle(state.title.ifBlank { "Cinemize" })
            .setContentText(CastPlaybackIntents.notificationText(state.deviceName, state.paused))
            .setContentIntent(openIntent)
            .setDeleteIntent(stop)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_media_rew, "Back 10 seconds", back)
            .addAction(
                if (state.paused) android.R.drawable.ic_media_play
                else android.R.drawable.ic_media_pause,
                if (state.paused) "Play" else "Pause",
                playPause,
            )
            .addAction(android.R.drawable.ic_media_ff, "Forward 10 seconds", forward)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stop)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setCancelButtonIntent(stop)
                    .setShowCancelButton(true)
            )
        // Progress is drawn only for a known duration, with position clamped into range: duration
        // 90000 and position 95000 give 90000 of 90000, and position -200 gives 0.
        if (state.durationMs > 0) {
            builder.setProgress(
                state.durationMs.toInt().coerceAtLeast(1),
                state.positionMs.toInt().coerceIn(0, state.durationMs.toInt().coerceAtLeast(1)),
                false,
            )
        }
        return builder.build()
    }

    private fun serviceAction(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        this,
        requestCode,
        Intent(this, CastPlaybackService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "cinemize_cast"
        /**
         * Shared by startForeground and notify so every update replaces the same notification.
         */
        private const val NOTIFICATION_ID = 4417

        /**
         * startForegroundService obliges the service to call startForeground promptly, which is
         * why onCreate enters foreground before checking the session.
         */
        fun start(context: Context) {
            val app = context.applicationContext
            ContextCompat.startForegroundService(
                app,
                Intent(app, CastPlaybackService::class.java)
                    .setAction("com.oblafen.streamforge.cast.START"),
            )
        }

        /**
         * Stopping the service runs onDestroy, which may also stop the receiver according to the
         * policy.
         */
        fun stop(context: Context) {
            val app = context.applicationContext
            app.stopService(Intent(app, CastPlaybackService::class.java))
        }

    }
}
