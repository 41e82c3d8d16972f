/*
 * Captures twelve values, among them two activity-result launchers named pickFolder and pickFile
 * and the importing and exporting state holders, and when a lazy grid calls it with its
 * LazyGridScope passes them, then the scope, to streamForgeTvScreenLambda7.
 */
package com.oblafen.streamforge.tv

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient

/**
 * pickFolder and pickFile share the star-projected launcher type, and importing and exporting
 * share MutableState<Boolean>?, so swapping either pair in the call would still compile.
 */
class StreamForgeTvScreenLambda57(val items: List<CatalogDefinition>?,
    val focusRequester: FocusRequester,
    val client: StremioClient,
    val context: Context?,
    val pickFolder: ManagedActivityResultLauncher<*, *>,
    val pickFile: ManagedActivityResultLauncher<*, *>,
    val importing: MutableState<Boolean>?,
    val exporting: MutableState<Boolean>?,
    val status: androidx.compose.runtime.State<String?>,
    val libraryState: LibraryState?,
    val libraryManager: LibraryManager?,
    val onDone: (StreamForgeSection) -> Unit?) : Function1<LazyGridScope, Unit> {
    override fun invoke(p1: LazyGridScope) {
        streamForgeTvScreenLambda7(items, focusRequester, client, context, pickFolder, pickFile, importing, exporting, status, libraryState, libraryManager, onDone, p1)
    }


}
