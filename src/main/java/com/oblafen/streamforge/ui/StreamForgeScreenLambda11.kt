package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import kotlin.jvm.functions.Function0

/**
 * Captures State holders rather than their values, so streamForgeScreenContent11 reads position,
 * duration and isBuffering as they are at call time, not when this object was built.
 */
class StreamForgeScreenLambda11(
    val controller: MpvController,
    val playbackEngine: StreamPlaybackEngine,
    val position: State<Long>,
    val isPlaying: MutableState<Boolean>,
    val libraryManager: LibraryManager,
    val duration: State<Long>,
    val isBuffering: State<Boolean>,
    val app: StreamForgeApp,
    val showControls: MutableState<Boolean>,
    val showSettings: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val lastSeekMillis: MutableLongState,
    val showOverlay: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Several MutableState<Boolean> arguments sit side by side, so reordering them here would
        // still compile.
        streamForgeScreenContent11(
            controller,
            playbackEngine,
            position,
            isPlaying,
            libraryManager,
            duration,
            isBuffering,
            app,
            showControls,
            showSettings,
            errorMessage,
            lastSeekMillis,
            showOverlay
        )
    }
}
