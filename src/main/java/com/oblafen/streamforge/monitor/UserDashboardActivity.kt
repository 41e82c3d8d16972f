/*
 * Hosts the user data dashboard on phones only. On a device in television mode it shows a short
 * notice and closes. Otherwise it renders UserDashboardScreen inside a dark Material theme,
 * passing the application object and finish as the back action.
 */
package com.oblafen.streamforge.monitor

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity
import com.oblafen.streamforge.StreamForgeApp

class UserDashboardActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Toast.makeText(this, "User Data Dashboard is available only on the phone app.", Toast.LENGTH_SHORT).show()
            finish()
            // The return is needed because finish only schedules the close; without it the Compose
            // content would still be built.
            return
        }

        // The cast throws ClassCastException if the running application object is not a
        // StreamForgeApp.
        val app = application as StreamForgeApp
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFC50810),
                    onPrimary = Color.White,
                    background = Color(0xFF202A3F),
                    onBackground = Color.White,
                    surface = Color(0xFF2B3550),
                    onSurface = Color.White,
                )
            ) {
                // Passing ::finish lets the screen close this activity itself when the user
                // navigates back.
                UserDashboardScreen(app = app, onBack = ::finish)
            }
        }
    }
}
