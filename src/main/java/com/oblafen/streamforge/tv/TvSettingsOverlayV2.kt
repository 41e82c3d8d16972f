/*
 * Shows a TV settings entry point: a red SETTINGS button while closed, and a full-screen dialog
 * once it is pressed. Update, account, library and browser state flows are collected here so the
 * dialog redraws when any of them changes. The open flag, plugin status message and add-on URL
 * text live in remembered local state, and their values and setters are passed to
 * TvSettingsOverlayContent, which can also close the overlay through the open setter.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager

@Composable
fun TvSettingsOverlayV2(
    activity: Activity,
    updateManager: AppUpdateManager,
    accountManager: AccountManager,
    libraryManager: LibraryManager,
    stremio: StremioClient,
    pluginSyncManager: PluginSyncManager,
) {
    val scope = rememberCoroutineScope()
    // These flows are collected before the open check, so the subscriptions stay active whether
    // the overlay is open or closed.
    val update by updateManager.state.collectAsState()
    val account by accountManager.state.collectAsState()
    val library by libraryManager.state.collectAsState()
    val browser by stremio.state.collectAsState()
    var open by remember { mutableStateOf(false) }
    var pluginStatus by remember { mutableStateOf<String?>(null) }
    var addonUrl by remember { mutableStateOf("") }
    // While closed, only the button is composed and the early return skips the BackHandler and
    // Dialog below.
    if (!open) {
        Button(onClick = { open = true }, modifier=Modifier.padding(22.dp), colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF8B0A12), contentColor=Color.White)) { Text("SETTINGS", fontWeight=FontWeight.Bold) }
        return
    }
    // Registered only while open, so Back closes the overlay rather than reaching other back
    // handling.
    BackHandler { open = false }
    // usePlatformDefaultWidth=false lets the Surface fill the whole screen, and clicks outside do
    // not dismiss it.
    Dialog(onDismissRequest = { open = false }, properties=DialogProperties(dismissOnBackPress=true, dismissOnClickOutside=false, usePlatformDefaultWidth=false)) {
        val requester = remember { FocusRequester() }
        // Runs each time the dialog enters composition, requesting focus through the requester
        // handed to the content so remote navigation starts inside the dialog.
        LaunchedEffect(Unit) { requester.requestFocus() }
        Surface(Modifier.fillMaxSize(), color=Color(0xFF202A3F)) {
            TvSettingsOverlayContent(account, library, browser, scope, pluginSyncManager, stremio, requester, updateManager, activity, accountManager, pluginStatus, { pluginStatus=it }, addonUrl, { addonUrl=it }, update, { open=it })
        }
    }
}

/**
 * Stacks a small grey title above a larger white semibold value on a dark rounded panel.
 */
@Composable private fun InfoCard(title:String, value:String) = Column(Modifier.fillMaxWidth().background(Color(0xFF1C2433), RoundedCornerShape(12.dp)).padding(14.dp)) { Text(title, color=Color(0xFFB0B8C4), fontSize=13.sp); Text(value, color=Color.White, fontSize=17.sp, fontWeight=FontWeight.SemiBold) }
