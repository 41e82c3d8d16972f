package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager

/**
 * The signed-in TV screen. Its navigation rail and destinations (StreamForgeTvScreenContent) come into the
 * build with the TV screen's own work; until then it shows the add-on status and the home rows.
 */
@Composable
fun StreamForgeTvScreen(
    stremio: StremioClient,
    libraryManager: LibraryManager,
    accountManager: AccountManager,
    updateManager: AppUpdateManager,
) {
    val browser by stremio.state.collectAsState()
    val account by accountManager.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(48.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Cinemize", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black)
        account.displayName?.let { Text("Signed in as $it", color = Color(0xFFD0D6DE)) }
        Text(browser.error ?: browser.status, color = Color(0xFF9AA3B0))
        (browser.homeMovies + browser.homeSeries).take(12).forEach { Text(it.name, color = Color.White) }
    }
}
