/*
 * Runs the TV interface as a full-screen landscape activity. It passes the TV Compose root the
 * application's shared Stremio, library and account objects, plus an update manager it creates
 * itself. Each resume either retries an install that was waiting on permission or runs an update
 * check, and onDestroy closes the manager.
 */
package com.oblafen.streamforge

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.oblafen.streamforge.tv.StreamForgeTvRoot
import com.oblafen.streamforge.update.AppUpdateManager

class TvActivity : FragmentActivity() {
    private lateinit var updateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The content draws behind the system bars, which stay hidden and show only briefly after
        // a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // The cast assumes the application is StreamForgeApp, and the services read below are set
        // only in its main process.
        val app = application as StreamForgeApp
        updateManager = AppUpdateManager(applicationContext, "tv")
        setContent {
            StreamForgeTvRoot(this, updateManager, app.stremioClient, app.libraryManager, app.accountManager)
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard covers a resume that happens before onCreate assigned the manager.
        if (::updateManager.isInitialized) {
            val updateState = updateManager.state.value
            // A downloaded update blocked by missing install permission is retried on return, for
            // example from settings; otherwise a check runs only when automatic checks are
            // enabled.
            if (updateState.installPermissionRequired && updateState.downloadedUri != null) updateManager.installUpdate(this)
            else if (updateState.automaticChecksEnabled) updateManager.checkForUpdates(true)
        }
    }

    override fun onDestroy() {
        if (::updateManager.isInitialized) updateManager.close()
        super.onDestroy()
    }
}
