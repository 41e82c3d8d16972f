package com.oblafen.streamforge.cast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.oblafen.streamforge.StreamForgeApp

/** Returns the application's Cast playback controller, remembered per application instance. */
@Composable
fun rememberCastPlayback(): CastPlaybackController {
    val context = LocalContext.current
    val app = context.applicationContext as StreamForgeApp
    return remember(app) { app.castPlayback }
}
