/*
 * Draws two side-by-side buttons: one installs the add-on whose URL is in the shared state, the
 * other pulls account add-ons into the client. Both report progress through syncStatusState, and
 * suspending work runs in the caller's scope so clicks return at once.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AddonAndSyncRow(
    stremio: StremioClient,
    scope: CoroutineScope,
    pluginSync: PluginSyncManager,
    addonUrlState: MutableState<String>,
    syncStatusState: MutableState<String>,
) {
    var addonUrl by addonUrlState
    var syncStatus by syncStatusState
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = {
            if (addonUrl.isNotBlank()) {
                stremio.addAddon(addonUrl)
                // Clearing empties the shared input field; the URL was already handed to addAddon,
                // so the reset doesn't affect that call.
                addonUrl = ""
                // Once the add has landed, the local list is saved to the account (plugin sync).
                syncStatus = "Adding plugin…"
                // The state object is passed rather than the local delegate so the coroutine can
                // keep writing status after this handler returns.
                scope.launch { uploadNewPlugin(pluginSync, syncStatusState) }
            }
        }) { Text("Install add-on") }
        Button(onClick = {
            scope.launch {
                syncStatus = "Syncing from phone…"
                // Each returned URL is added in list order, so three URLs report "Synced 3 account
                // add-ons"; a failure with no message shows the fallback text.
                pluginSync.downloadRemotePlugins().onSuccess { urls ->
                    urls.forEach(stremio::addAddon)
                    syncStatus = "Synced ${urls.size} account add-ons"
                }.onFailure { syncStatus = it.message ?: "Plugin sync failed" }
            }
        }) { Text("Sync add-ons from cloud") }
    }
}
