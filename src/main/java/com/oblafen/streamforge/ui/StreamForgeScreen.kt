package com.oblafen.streamforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioClient

/**
 * The phone screen called by MainActivity. Its pages (For you, Discover, Ask AI, My Stuff, Settings, the
 * player) come into the build with the phone screen's own work; until then it shows the add-on status and
 * the home rows.
 */
@Composable
fun StreamForgeScreen(
    playback: StreamPlaybackEngine,
    stremio: StremioClient,
    libraryManager: LibraryManager,
    accountManager: AccountManager,
    onPlaybackActiveChange: (Boolean) -> Unit,
    onEnterPip: () -> Boolean,
) {
    val browser by stremio.state.collectAsState()
    val account by accountManager.state.collectAsState()
    LaunchedEffect(Unit) { onPlaybackActiveChange(false) }
    Column(
        Modifier.fillMaxSize().background(Color(0xFF202A3F)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Cinemize", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        account.displayName?.let { Text("Signed in as $it", color = Color(0xFFD0D6DE)) }
        Text(browser.error ?: browser.status, color = Color(0xFF9AA3B0))
        (browser.homeMovies + browser.homeSeries).take(12).forEach { Text(it.name, color = Color.White) }
    }
}
