/*
 * Serves as the setup block of a Compose DisposableEffect. It captures the lifecycle owner, cast
 * controller, playback engine, clients, library objects and a coroutine scope. On invocation it
 * forwards these and the DisposableEffectScope to streamForgeScreenContent209 and returns the
 * DisposableEffectResult that Compose later runs for cleanup.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.library.AccountLibrarySync
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioClient
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

class StreamForgeScreenLambda209(
    val lifecycleOwner: LifecycleOwner,
    val castController: CastPlaybackController,
    val playbackEngine: StreamPlaybackEngine,
    val stremioClient: StremioClient,
    val libraryManager: LibraryManager,
    val scope: CoroutineScope,
    val accountLibrarySync: AccountLibrarySync
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        // The result must come from the callee: DisposableEffect needs a DisposableEffectResult,
        // and Compose invokes its dispose action when the effect leaves composition or its keys
        // change.
        return streamForgeScreenContent209(
            lifecycleOwner,
            castController,
            playbackEngine,
            stremioClient,
            libraryManager,
            scope,
            accountLibrarySync,
            p1
        )
    }
}
