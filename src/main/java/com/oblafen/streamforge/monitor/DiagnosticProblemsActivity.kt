package com.oblafen.streamforge.monitor

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.oblafen.streamforge.StreamForgeApp

class DiagnosticProblemsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // On a TV UI mode the activity closes immediately; returning here skips setContent, so no
        // screen is ever composed.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Toast.makeText(this, "Diagnostic problems are available only on the phone app.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Content draws behind the system bars, so the screen must apply window insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as StreamForgeApp
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFC50810),
                    onPrimary = Color.White,
                    background = Color(0xFF202A3F),
                    onBackground = Color.White,
                    surface = Color(0xFF2B3550),
                    onSurface = Color.White
                )
            ) {
                // Passing finish lets the screen close this activity.
                DiagnosticProblemsScreen(app, ::finish)
            }
        }
    }
}
