/*
 * Shows settings in two columns: the left list writes the chosen section name into `section`, and
 * the right list builds that section's rows with a `when` on the same string. Account, library,
 * browser, update and diagnostic state are collected once at the top, and the row classes get the
 * State objects themselves; they read `.value` through the tvSettings* helpers, so the rows follow
 * later changes. The diagnostic texts are read again only when diagnosticRefresh is incremented,
 * which copyDiagnostics does. Each name in `sections` has to match a `when` branch exactly.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import kotlinx.coroutines.launch

/**
 * TV Settings: the sections on the left, the chosen one's lines and actions beside them. Add-ons (installed, add a
 * manifest URL, which is then saved to the account's plugin sync, sync from the account), Profile (account, switch
 * profile), Playback (read-only preferences), Notifications (tracking and episode notification toggles), Updates
 * (installed and latest version, check, download, install), Diagnostics (copy, refresh logs, clear crash, activity
 * log) and Account (log out, switch account: both return to the QR sign-in).
 */
@Composable
fun TvSettings(
    stremio: StremioClient,
    library: LibraryManager,
    accountManager: AccountManager,
    updateManager: AppUpdateManager,
    onSignIn: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val browser = stremio.state.collectAsState()
    val libraryState = library.state.collectAsState()
    val account = accountManager.state.collectAsState()
    val update = updateManager.state.collectAsState()
    val diagnostic = CrashLogger.diagnosticModeEnabled.collectAsState()
    // Built with the application context and rebuilt only if the composition's context changes.
    val pluginSync = remember(context) { PluginSyncManager(context.applicationContext) }
    // The names serve as both the menu labels and the `when` keys below; a name with no matching
    // branch shows only its title.
    val sections = listOf("Add-ons", "Profile", "Playback", "Notifications", "Updates", "Diagnostics", "Account")
    // Starts on the first entry, "Add-ons"; the choice is kept across recompositions but not
    // saved.
    val section = remember { mutableStateOf(sections.first()) }
    val addonUrl = remember { mutableStateOf("") }
    val syncStatus = remember { mutableStateOf("") }
    val diagnosticNotice = remember { mutableStateOf("") }
    val diagnosticRefresh = remember { mutableIntStateOf(0) }
    // The diagnostics are read again each time an action bumps the refresh counter.
    val refresh = diagnosticRefresh.intValue
    val diagnosticReport = remember(refresh) { CrashLogger.diagnosticReport() }
    val crashReport = remember(refresh) { CrashLogger.crashReport() }
    // Keeps the last 80 non-blank lines; for example, 200 lines of which 20 are blank leave 180,
    // and the final 80 of those are shown.
    val logLines = remember(refresh) { CrashLogger.activityLogTail().lines().filter { it.isNotBlank() }.takeLast(80) }
    Row(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.width(300.dp).fillMaxHeight().background(TvPanel),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Text("Settings", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 12.dp)) }
            // SectionItem returns a lambda that is invoked with this item's scope and index.
            items(sections.size) { index -> SectionItem(sections, section)(this, index) }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentPadding = PaddingValues(36.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { TvSettingsSectionTitle(section)(this) }
            // There is no else branch, so any other value renders only the section title.
            when (section.value) {
                "Add-ons" -> {
                    item { with(TvSettingsAddonCount(browser)) { Content() } }
                    items(browser.value.addons.size) { index -> AddonLine(browser.value.addons)(this, index) }
                    item { AddonUrlItem(addonUrl) }
                    item { AddonAndSyncRow(stremio, scope, pluginSync, addonUrl, syncStatus) }
                    // The sync status row appears only after an action has written a message.
                    if (syncStatus.value.isNotBlank()) item { StatusTextItem(syncStatus.value) }
                }
                "Profile" -> {
                    // Falls back from the account's display name to the library's account name,
                    // then to a fixed text.
                    item { SettingLine("Account", account.value.displayName ?: libraryState.value.accountName ?: "Signed in") }
                    items(account.value.profiles.size) { index -> ProfileButton(account.value.profiles, library, libraryState)(this, index) }
                }
                "Playback" -> {
                    item { SettingLine("Playback source", "Installed plugins") }
                    item { TvSettingsPreferredLanguages(libraryState)(this) }
                    item { PreferredResolutionItem(libraryState)(this) }
                    item { StreamSortItem(libraryState)(this) }
                    item { SeekIntervalItem(libraryState)(this) }
                    item { TvSettingsNextEpisodePrompt(libraryState)(this) }
                }
                "Notifications" -> {
                    item { TvSettingsTrackingToggle(library, libraryState)(this) }
                    item { with(TvSettingsEpisodeAlertsButton(library, libraryState)) { Content() } }
                }
                "Updates" -> {
                    item { with(TvSettingsInstalledVersion(update)) { Content() } }
                    // The latest-version row exists only when the update state holds a found
                    // release.
                    update.value.latest?.let { latest -> item { with(TvSettingsLatestVersion(latest)) { Content() } } }
                    // `as? Activity` gives null when the context is not an Activity; the update
                    // action then cannot offer Install.
                    item { with(TvSettingsUpdateAction(context as? Activity, updateManager, update)) { Content() } }
                    update.value.error?.let { error -> item { with(TvSettingsUpdateError(error)) { Content() } } }
                    // Only after a check has run, none is running and nothing newer was found.
                    if (!update.value.updateAvailable && !update.value.checking && update.value.lastCheckedAt != null) {
                        item { StatusTextItem("Cinemize is up to date") }
                    }
                }
                "Diagnostics" -> {
                    item { with(TvSettingsLoggingNote(diagnostic)) { Content() } }
                    // Passes a plain Boolean, so the note only changes when crashReport is read
                    // again after a refresh.
                    item { with(TvSettingsCrashReportNote(crashReport != null)) { Content() } }
                    if (diagnosticNotice.value.isNotBlank()) item { StatusTextItem(diagnosticNotice.value) }
                    item { with(TvDiagnosticsActions(context, diagnosticReport, crashReport != null, diagnosticNotice, diagnosticRefresh)) { Content() } }
                    crashReport?.let { report -> item { with(TvCrashReportText(report)) { Content() } } }
                    item { with(TvActivityLogHeader(diagnosticRefresh, diagnosticNotice)) { Content() } }
                    items(logLines.size) { index -> with(TvLogLine(logLines[index])) { Content() } }
                }
                "Account" -> {
                    // Shows an empty value when neither an email nor a display name is known.
                    item { SettingLine("Signed in as", account.value.email ?: account.value.displayName ?: "") }
                    // Log out is delegated to LogoutButtonItem with onSignIn as its callback.
                    item { LogoutButtonItem(onLogout = onSignIn) }
                    item {
                        // logoutAccount runs in the composition's coroutine scope, so it is
                        // cancelled if Settings leaves the composition before it finishes; this
                        // button does not call onSignIn itself.
                        Button(onClick = { scope.launch { logoutAccount(accountManager) } }, colors = tvButtonColors) {
                            TvSettingsButtonLabel("Switch account")(this)
                        }
                    }
                }
            }
        }
    }
}

/** A read-only line of TV Settings: what it is, and its value. */
@Composable
internal fun SettingLine(title: String, value: String) {
    // The fixed 220 dp title column lines the values up across rows; each row takes 90% of the
    // available width.
    Row(
        modifier = Modifier.fillMaxWidth(0.9f).background(TvPanel, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, color = TvMuted, fontSize = 16.sp, modifier = Modifier.width(220.dp))
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A profile's name on its button, check-marked when it is the profile in use. */
@Composable
internal fun ProfileButtonLabel(profile: AccountProfile, account: State<LibraryState>) {
    // Marked only when the library's active profile id equals this profile's id; when no id
    // matches, no button is marked.
    Text(if (account.value.activeProfileId == profile.id) "\u2713 ${profile.name}" else profile.name)
}

/** Copies the whole diagnostic report to the clipboard, says so, and reloads the logs. */
internal fun copyDiagnostics(context: Context, report: String, notice: MutableState<String>, refresh: MutableIntState) {
    // The clipboard service is cast to ClipboardManager, the type Android returns for
    // CLIPBOARD_SERVICE.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Cinemize diagnostic report", report))
    CrashLogger.log("TV diagnostic report copied")
    notice.value = "Diagnostic report copied"
    // Incrementing the counter changes the `remember(refresh)` keys in TvSettings, so the report,
    // the crash text and the log tail are read again.
    refresh.intValue += 1
}

// The values of the settings' state holders, as their rows read them.
internal fun tvSettingsUpdate(update: State<AppUpdateState>): AppUpdateState = update.value
/**
 * Each helper reads `.value` while the calling row is composing, so that row recomposes when the
 * state changes.
 */
internal fun tvSettingsLibrary(library: State<LibraryState>): LibraryState = library.value
internal fun tvSettingsBrowser(browser: State<StremioBrowserState>): StremioBrowserState = browser.value
internal fun tvSettingsDiagnostic(diagnostic: State<Boolean>): Boolean = diagnostic.value
