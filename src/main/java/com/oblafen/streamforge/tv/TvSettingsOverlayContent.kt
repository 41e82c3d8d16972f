/*
 * Draws a two-panel TV settings screen from state objects that the caller owns and passes in, so
 * this composable keeps no state of its own. The left panel only reads account, library and
 * browser state to fill info cards. The right panel starts work by launching coroutines on the
 * given scope or by calling the update manager. It writes results back through the passed
 * MutableState values: pluginStatus for messages, addonUrl for the text field, and open to dismiss
 * the overlay. Each recomposition re-reads these values, so the update section switches as
 * AppUpdateState changes.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Interactive-settings overlay. Two columns:
 *  - LEFT  — static info (account, active profile, installed plugins, playback source, subtitle prefs,
 *            preferred resolution).
 *  - RIGHT — actions (plugin sync · add plugin by URL · app updates · close · switch account).
 */
@Composable
internal fun TvSettingsOverlayContent(
    account: State<AccountState>,
    library: State<LibraryState>,
    browser: State<StremioBrowserState>,
    scope: CoroutineScope,
    pluginSyncManager: PluginSyncManager,
    stremio: StremioClient,
    firstAction: FocusRequester,
    updateManager: AppUpdateManager,
    activity: Activity,
    accountManager: AccountManager,
    pluginStatus: MutableState<String?>,
    addonUrl: MutableState<String>,
    update: State<AppUpdateState>,
    open: MutableState<Boolean>,
) {
    // The fixed 390 dp left column and the weighted right column split the width, so the actions
    // panel takes whatever space is left.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Left panel — info.
        Column(
            Modifier
                .width(390.dp)
                .fillMaxSize()
                .background(Color(0xFF2B3550))
                .padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Settings", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            // Falls back from the account's display name to the library's account name, and then
            // to the literal "Signed in" when both are null.
            InfoCard("Account", account.value.displayName ?: library.value.accountName ?: "Signed in")
            // Looks up the profile whose id matches activeProfileId. If there is no active id or
            // no profile matches, the card shows "Default".
            InfoCard("Profile", account.value.profiles.firstOrNull { it.id == account.value.activeProfileId }?.name ?: "Default")
            InfoCard("Plugins", "${browser.value.addons.size} installed")
            InfoCard("Playback source", "Installed plugins")
            // joinToString uses ", ", so ["en", "fr"] becomes "en, fr". An empty list joins to "",
            // which ifBlank turns into "English".
            InfoCard("Subtitles", library.value.preferredSubtitleLanguages.joinToString().ifBlank { "English" })
            InfoCard("Preferred resolution", library.value.preferredResolutionFilter)
        }
        // Right panel — actions.
        Column(
            Modifier
                .weight(1f)
                .fillMaxSize()
                .padding(38.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Actions", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // firstAction is attached to this button so the caller can put initial D-pad focus
            // here. The sync runs in a coroutine on the caller's scope, so the click handler
            // returns at once.
            Button(
                onClick = { scope.launch { runPluginSync(pluginSyncManager, pluginStatus, stremio) } },
                modifier = Modifier.fillMaxWidth().focusRequester(firstAction),
            ) {
                SyncPluginsLabel()
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val fieldStyle = TextStyle(color = Color.White, fontSize = 16.sp)
                // The field writes each keystroke straight into the caller's addonUrl state, and
                // the decoration box is given that same state along with the inner text field.
                BasicTextField(
                    value = addonUrl.value,
                    onValueChange = { addonUrl.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .background(Color(0xFF1A2230), RoundedCornerShape(10.dp))
                        .border(2.dp, Color(0xFF3A4558), RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    textStyle = fieldStyle,
                    singleLine = true,
                    decorationBox = { inner -> AddonUrlDecoration(addonUrl, inner) },
                )
                Button(
                    onClick = {
                        val url = addonUrl.value.trim()
                        if (url.isNotBlank()) {
                            stremio.addAddon(url)
                            addonUrl.value = ""
                            pluginStatus.value = "Adding plugin…"
                            // The field is cleared and the status message is set before the
                            // waiting coroutine is launched, so "Adding plugin…" shows at once and
                            // the waiting code can replace it later.
                            scope.launch { awaitAddPlugin(pluginSyncManager, pluginStatus) }
                        }
                    },
                    enabled = addonUrl.value.isNotBlank(),
                ) {
                    AddPluginLabel()
                }
            }
            // Status text is shown only while pluginStatus is non-null. Setting it back to null
            // removes the line.
            pluginStatus.value?.let { Text(it, color = Color(0xFFD0D6DE), fontSize = 15.sp) }
            when {
                // The when branches are checked in order, so download progress wins over every
                // other update state. Only the first matching branch is drawn.
                update.value.downloading -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Spacer(Modifier.width(14.dp))
                        // A null progress is shown as 0%.
                        Text("Downloading update ${update.value.downloadProgress ?: 0}%", color = Color.White)
                    }
                }
                // A downloaded file takes priority over updateAvailable, so the button offers to
                // install rather than download again.
                update.value.downloadedUri != null -> {
                    Button(onClick = { updateManager.installUpdate(activity) }, modifier = Modifier.fillMaxWidth()) {
                        InstallUpdateLabel()
                    }
                }
                update.value.updateAvailable -> {
                    Button(onClick = { updateManager.downloadUpdate() }, modifier = Modifier.fillMaxWidth()) {
                        DownloadUpdateLabel(update)
                    }
                }
                else -> {
                    // This is the fallback branch when there is nothing to download or install.
                    // Passing force = true asks for a check on demand, and the button is disabled
                    // while a check is running.
                    Button(
                        onClick = { updateManager.checkForUpdates(force = true) },
                        enabled = !update.value.checking,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        CheckUpdatesLabel(update)
                    }
                }
            }
            update.value.error?.let { Text(it, color = Color(0xFFFFA0A0)) }
            // The up-to-date line needs a finished check, shown by a non-null lastCheckedAt. It
            // also needs no update pending and no check in progress, and it does not look at the
            // error value.
            if (!update.value.updateAvailable && !update.value.checking && update.value.lastCheckedAt != null) {
                Text("Cinemize is up to date", color = Color(0xFFB9E7C3))
            }
            Spacer(Modifier.height(4.dp))
            // Closing only sets the caller's open flag to false, and the caller decides when to
            // stop showing this overlay.
            Button(onClick = { open.value = false }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A3548))) {
                CloseLabel()
            }
            // Switching accounts runs as a coroutine on the caller's scope, like the plugin
            // actions.
            Button(onClick = { scope.launch { switchAccount(accountManager) } }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A2B3C))) {
                SwitchAccountLabel()
            }
        }
    }
}
