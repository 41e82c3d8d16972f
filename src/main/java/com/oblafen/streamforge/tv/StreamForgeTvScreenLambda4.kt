/*
 * Captures twenty-four values for a list that combines app-update, plugin-sync and library data,
 * including an Activity, a Context, the update and sync managers and their state holders, and when
 * invoked with a LazyListScope passes them, then the scope, to streamForgeTvScreenLambda5.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope

/**
 * Both activity and context are held as separate fields; syncState and isSyncing are both
 * State<PluginSyncState>, the second nullable, and checking and syncing are both nullable Boolean
 * holders.
 */
class StreamForgeTvScreenLambda4(val showUpdate: Boolean,
    val version: String?,
    val updateAvailable: Boolean,
    val isChecking: Boolean,
    val checking: MutableState<Boolean>?,
    val progress: androidx.compose.runtime.State<Float>?,
    val status: MutableState<String?>,
    val client: StremioClient?,
    val scope: CoroutineScope,
    val pluginSync: PluginSyncManager,
    val syncing: MutableState<Boolean>?,
    val syncState: androidx.compose.runtime.State<PluginSyncState>,
    val libraryManager: LibraryManager?,
    val libraryCount: androidx.compose.runtime.State<Int>?,
    val activity: Activity,
    val updateManager: AppUpdateManager,
    val updateState: androidx.compose.runtime.State<UpdateState>,
    val context: Context,
    val downloadUrl: String?,
    val dialogOpen: MutableState<Boolean>,
    val tabIndex: MutableIntState,
    val tag: String,
    val isSyncing: androidx.compose.runtime.State<PluginSyncState>?,
    val onDone: () -> Unit) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // showUpdate, updateAvailable and isChecking are adjacent Booleans, so the order here must
        // match the callee's parameter list exactly; a swap still compiles and silently passes one
        // flag's value in another's place.
        streamForgeTvScreenLambda5(showUpdate, version, updateAvailable, isChecking, checking, progress, status, client, scope, pluginSync, syncing, syncState, libraryManager, libraryCount, activity, updateManager, updateState, context, downloadUrl, dialogOpen, tabIndex, tag, isSyncing, onDone, p1)
    }


}
