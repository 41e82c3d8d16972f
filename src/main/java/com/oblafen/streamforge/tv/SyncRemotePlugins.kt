/*
 * Fetches the plugin URLs saved to the user's account, adds each to the Stremio client, and
 * reports progress and outcome through one shared status string.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioClient

suspend fun syncRemotePlugins(pluginSyncManager: PluginSyncManager, pluginStatus: MutableState<String>, stremio: StremioClient) {
    pluginStatus.value = "Downloading plugins from your Examplecast profile…"
    // Folding the Result makes every path overwrite the status; a failure without a message shows
    // a generic line.
    pluginSyncManager.downloadRemotePlugins().fold(
        onSuccess = { urls ->
            if (urls.isEmpty()) {
                pluginStatus.value = "No synced plugins found yet. Open the updated phone app once, or add a plugin below."
            } else {
                urls.forEach { stremio.addAddon(it) }
                // Pluralizes the count, e.g. 1 gives "Synced 1 plugin" and 3 gives "Synced 3
                // plugins".
                pluginStatus.value = "Synced ${urls.size} plugin${if (urls.size == 1) "" else "s"} from your account"
            }
        },
        onFailure = { pluginStatus.value = it.message ?: "Plugin sync failed" },
    )
}
