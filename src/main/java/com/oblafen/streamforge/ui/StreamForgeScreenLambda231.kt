/*
 * Serves as the setup block of a Compose DisposableEffect for the player screen. It captures the
 * lifecycle owner, the activity, the player controller, the playback engine and playback-related
 * state. On invocation it forwards them and the DisposableEffectScope to
 * streamForgeScreenContent231 and returns the resulting DisposableEffectResult, which Compose uses
 * for cleanup.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import kotlin.jvm.functions.Function1

/**
 * The player fields, from controller through showOverlay, appear in the same order as in
 * StreamForgeScreenLambda11, here preceded by lifecycleOwner and activity. position, duration and
 * isBuffering are read-only State, while the others can be written by the callee.
 */
class StreamForgeScreenLambda231(
    val lifecycleOwner: LifecycleOwner,
    val activity: Activity,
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
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        // The DisposableEffectScope goes last, and the callee's result is returned unchanged so
        // Compose receives the cleanup handle it needs.
        return streamForgeScreenContent231(
            lifecycleOwner,
            activity,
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
            showOverlay,
            p1
        )
    }
}
