/*
 * After a 1.2 s delay, uploads locally installed plugins to the account, then sets a success
 * status message.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.stremio.PluginSyncManager
import kotlinx.coroutines.delay

suspend fun uploadNewPlugin(pluginSyncManager: PluginSyncManager, pluginStatus: MutableState<String>) {
    delay(1200)
    pluginSyncManager.uploadLocalPlugins()
    pluginStatus.value = "Plugin added and saved to your account"
}
