package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Holds one SavedTitle and LazyListState for streamForgeScreenContent109. The Composer and Int
 * arrive only when this is invoked.
 */
class StreamForgeScreenLambda109(
    val modifier: Modifier,
    val browserState: StremioBrowserState,
    val stremioClient: StremioClient,
    val libraryManager: LibraryManager,
    val libraryState: LibraryState,
    val listState: LazyListState,
    val title: SavedTitle,
    val onDismiss: Function0<Unit>,
    val onOpen: Function1<StremioMetaItem, Unit>,
    val changed: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // changed is the value captured when this object was built, while p2 comes from each
        // invocation. Keep them apart.
        streamForgeScreenContent109(
            modifier,
            browserState,
            stremioClient,
            libraryManager,
            libraryState,
            listState,
            title,
            onDismiss,
            onOpen,
            changed,
            p1,
            p2
        )
    }
}
