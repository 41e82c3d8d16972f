/*
 * Shows the service monitor as a phone-only screen. On a device in television UI mode it shows a
 * short toast and closes at once. Otherwise it sets a dark Material colour scheme and shows
 * ServiceMonitorScreen, passing it the app object and its own finish as the back action.
 */
package com.oblafen.streamforge.monitor

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import com.oblafen.streamforge.StreamForgeApp

class ServiceMonitorActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The check runs before setContent, so on a television no Compose content is ever built,
        // and the return stops onCreate from going on after finish().
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Toast.makeText(this, "Service Monitor is available only on the phone app.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // This cast throws ClassCastException if the application object is not a StreamForgeApp.
        val app = application as StreamForgeApp
        setContent {
            MaterialTheme(
                colorScheme =
                    darkColorScheme(
                        primary = Color(0xFFC50810),
                        onPrimary = Color.White,
                        background = Color(0xFF202A3F),
                        onBackground = Color.White,
                        surface = Color(0xFF2B3550),
                        onSurface = Color.White,
                    )
            ) {
                // Passing ::finish means the screen's Back button closes this activity.
                ServiceMonitorScreen(app = app, onBack = ::finish)
            }
        }
    }
}
