/*
 * Holds the same fifteen screen values and callbacks as StreamForgeScreenLambda1 and exposes them
 * as a function of a nullable Composer and an Int. Calling it forwards every field in declaration
 * order, followed by both arguments, to streamForgeScreenContent13, which does the actual work.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Fields are fixed at construction. A new instance is needed whenever any captured value, such as
 * index or isEnabled, should change.
 */
class StreamForgeScreenLambda13(
    val modifier: Modifier,
    val browserState: StremioBrowserState,
    val stremioClient: StremioClient,
    val libraryState: LibraryState,
    val libraryManager: LibraryManager,
    val index: Int,
    val isEnabled: Boolean,
    val socialClient: SocialClient,
    val onSelect: Function1<String, Unit>,
    val onRemove: Function1<String, Unit>,
    val onOpen: Function1<StremioMetaItem, Unit>,
    val onDismiss: Function1<String, Unit>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The argument order must stay aligned with streamForgeScreenContent13's positional
        // parameters. The composer and Int always go last.
        streamForgeScreenContent13(
            modifier,
            browserState,
            stremioClient,
            libraryState,
            libraryManager,
            index,
            isEnabled,
            socialClient,
            onSelect,
            onRemove,
            onOpen,
            onDismiss,
            changed,
            changed1,
            changed2,
            p1,
            p2
        )
    }
}
