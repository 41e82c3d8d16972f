/*
 * Runs the phone entry screen, sending TV devices to TvActivity and skipping all setup below that
 * point for them. It locks portrait, shows dark system bars, asks for notification permission, and
 * hands each launch or new intent's deep link to the app object. The Compose screen reports
 * playback through playbackActiveForPip, and that flag decides whether PiP may start. In PiP, a
 * play/pause action sends a broadcast to a receiver registered in onStart and removed in
 * onDestroy, and each toggle rebuilds the action. A saved crash report gets at most one notice, on
 * a fresh launch only.
 */
package com.oblafen.streamforge

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.oblafen.streamforge.deeplink.CinemizeDeepLinks
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.ui.StreamForgeScreen

import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    companion object {
        const val ACTION_PIP_PLAY_PAUSE = "com.oblafen.streamforge.action.PIP_PLAY_PAUSE"
        /**
         * Each rebuild of the PiP action uses this same request code with FLAG_UPDATE_CURRENT, so
         * it updates the existing pending intent instead of adding another.
         */
        private const val REQUEST_PIP_PLAY_PAUSE = 4401
        internal const val SERVICE_MONITOR_OWNER_EMAIL = "owner@mail.example"
    }

    /**
     * onStart runs every time the screen returns to the foreground, but the receiver is removed
     * only in onDestroy, so this flag keeps it from being registered twice.
     */
    private var pipReceiverRegistered = false
    private lateinit var pluginSyncManager: PluginSyncManager
    /**
     * The result callback is empty, so a denial only leaves notifications off. Registration has to
     * happen at field init, before the activity reaches STARTED.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Toggles playback, then refreshes the PiP params so the button flips between Play and
            // Pause.
            if (intent?.action != ACTION_PIP_PLAY_PAUSE) return
            MpvController.toggleActivePlayback()
            if (isInPictureInPictureMode) updatePipActions()
        }
    }

    /**
     * Written by the Compose screen. Both automatic PiP on leaving and enterPlayerPip refuse to
     * start while this is false.
     */
    var playbackActiveForPip: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Route Android TV devices to the dedicated TV screen.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            startActivity(Intent(this, TvActivity::class.java).apply {
                // SINGLE_TOP with CLEAR_TOP reuses an existing TvActivity on top of the stack. The
                // early return leaves pluginSyncManager uninitialized, which is why onResume
                // checks isInitialized.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            finish()
            return
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Content is laid out inside the bars. Dark-appearance false gives light bar icons.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.show(
            WindowInsetsCompat.Type.statusBars() or
                WindowInsetsCompat.Type.navigationBars()
        )
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward. Older versions don't
        // need the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val app = application as StreamForgeApp
        pluginSyncManager = PluginSyncManager(applicationContext)

        ingestDeepLink(intent)
        CrashLogger.log("MainActivity content starting")
        setContent {
            val playback = app.streamPlaybackEngine
            val stremio = app.stremioClient
            val libraryManager = app.libraryManager
            val accountManager = app.accountManager
            StreamForgeScreen(
                playback = playback,
                stremio = stremio,
                libraryManager = libraryManager,
                accountManager = accountManager,
                onPlaybackActiveChange = { active -> playbackActiveForPip = active },
                onEnterPip = { enterPlayerPip() }
            )
        }

        // The report flag is read once. Both branches mark it seen, so rotating or reopening from
        // Recents uses up the notice without showing it.
        val hasCrashReport = CrashLogger.shouldShowCrashReport()
        if (CrashNoticePolicy.shouldPromptOnLaunch(
                hasUnseenRealCrash = hasCrashReport,
                restoredFromSavedState = savedInstanceState != null,
                intentFlags = intent?.flags ?: 0
            )
        ) {
            // A crash notice is shown only on a fresh launch; restored state or a
            // launch from Recents just marks the report as seen.
            CrashLogger.markCrashReportSeen()
            // Posting delays the dialog until the decor view has processed the content just set.
            window.decorView.post { showCrashNotice() }
        } else if (hasCrashReport) {
            CrashLogger.markCrashReportSeen()
            CrashLogger.log("Skipping crash notice; launched from recents or restored state")
        }
    }

    override fun onStart() {
        super.onStart()
        if (!pipReceiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                pipActionReceiver,
                IntentFilter(ACTION_PIP_PLAY_PAUSE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            pipReceiverRegistered = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later intent reads see this one and not the launch
        // intent.
        setIntent(intent)
        ingestDeepLink(intent)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The system calls this when the user leaves, for example by pressing Home. PiP then
        // starts automatically, but only while something is playing.
        if (playbackActiveForPip) enterPlayerPip()
    }

    override fun onResume() {
        super.onResume()
        (this.application as? com.oblafen.streamforge.StreamForgeApp)?.let { app ->
            if (app.hasCastPlayback) app.castPlayback?.syncFromReceiver()
        }

        // Upload local plugins
        if (::pluginSyncManager.isInitialized) {
            // Runs again on every resume. lifecycleScope cancels an unfinished upload when the
            // activity is destroyed.
            lifecycleScope.launch { pluginSyncManager.uploadLocalPlugins() }
        }
    }

    override fun onStop() {
        // Pauses before super, so playback stops once the screen is no longer visible.
        MpvController.pauseActivePlayback()
        super.onStop()
    }

    override fun onDestroy() {
        if (pipReceiverRegistered) {
            // unregisterReceiver throws if the receiver isn't registered. runCatching keeps
            // teardown going in that case.
            runCatching { unregisterReceiver(pipActionReceiver) }
            pipReceiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CrashLogger.log("PiP mode=$isInPictureInPictureMode")
        if (isInPictureInPictureMode) {
            updatePipActions()
            return
        }
        // Leaving PiP while below STARTED, as when the PiP window is closed instead of expanded,
        // pauses playback. Expanding back to full screen leaves playback running.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            MpvController.pauseActivePlayback()
        }
    }

    fun enterPlayerPip(): Boolean {
        // Returns false when nothing is playing or the device lacks PiP. runCatching turns a
        // platform exception into false too.
        if (!playbackActiveForPip || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        return runCatching { enterPictureInPictureMode(buildPipParams()) }.getOrDefault(false)
    }

    private fun updatePipActions() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Pushes fresh params so the action icon matches the current play state. Failures are
        // ignored.
        runCatching { setPictureInPictureParams(buildPipParams()) }
    }

    private fun buildPipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
        val paused = MpvController.isActivePaused()
        // The button offers the opposite of the current state: paused shows the play icon titled
        // "Play", and playing shows "Pause".
        val icon = if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause
        val title = if (paused) "Play" else "Pause"
        // setPackage limits delivery to this app's own receiver. FLAG_IMMUTABLE is required for
        // pending intents from API 31 onward.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            REQUEST_PIP_PLAY_PAUSE,
            Intent(ACTION_PIP_PLAY_PAUSE).setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setActions(listOf(RemoteAction(Icon.createWithResource(this, icon), title, title, pendingIntent)))
        return builder.build()
    }

    private fun ingestDeepLink(intent: Intent?) {
        // Returns quietly if the application isn't StreamForgeApp, so neither the cast request nor
        // the deep link is handled.
        val app = application as? StreamForgeApp ?: return
        // The cast-player extra is checked separately from the data URI, so an intent can trigger
        // both.
        if (intent?.getBooleanExtra("open_cast_player", false) == true) app.requestOpenCastPlayer()
        // A null parse result skips the log and the offer.
        CinemizeDeepLinks.parse(intent?.data)?.let { link ->
            CrashLogger.log("Deep link received kind=${link.kind} id=${link.mediaId}")
            app.offerDeepLink(link)
        }
    }

    private fun showCrashNotice() {
        // Gives three choices: view the report, share it, or dismiss. Dismiss only closes the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Cinemize closed unexpectedly")
            .setMessage(
                "A diagnostic report was saved. This notice is shown only once; the report remains available in Settings → Diagnostics."
            )
            .setPositiveButton("View report") { _, _ -> showCrashReport() }
            .setNeutralButton("Share") { _, _ -> shareReport() }
            .setNegativeButton("Dismiss", null)
            .show()
    }

    private fun showCrashReport() {
        // Fetched once and passed to Copy, so the copied text is the same as the text on screen.
        // Share fetches the report again.
        val report = CrashLogger.diagnosticReport()

        AlertDialog.Builder(this)
            .setTitle("Diagnostic report")
            .setMessage(report)
            .setPositiveButton("Copy") { _, _ -> copyReport(report) }
            .setNeutralButton("Share") { _, _ -> shareReport() }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Called without an argument, it fetches a fresh report.
     */
    private fun copyReport(report: String = CrashLogger.diagnosticReport()) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Cinemize diagnostic report", report))
        Toast.makeText(this, "Diagnostic report copied", Toast.LENGTH_SHORT).show()
    }

    private fun shareReport() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Cinemize diagnostic report")
            putExtra(Intent.EXTRA_TEXT, CrashLogger.diagnosticReport())
        }
        // The chooser asks the user for a target app each time, even if a default is set.
        startActivity(Intent.createChooser(intent, "Share diagnostic report"))
    }
}
