package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager

// Placeholder: TV Settings come with their own issue.
@Composable
fun TvSettings(
    stremio: StremioClient,
    library: LibraryManager,
    accountManager: AccountManager,
    updateManager: AppUpdateManager,
    onSignIn: () -> Unit,
) {
    Text("Settings", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(36.dp))
}
