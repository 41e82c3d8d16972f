/*
 * Draws the TV screen's full-size background surface and fills it with StreamForgeTvScreenContent,
 * handing along every dependency the screen holds. An instance is built with the current values
 * and state holders, then invoked as a composable; this hand-off is all it does, and the content
 * does the rest.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.playback.StreamPlaybackUiState
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.update.AppUpdateManager

import kotlinx.coroutines.CoroutineScope

/**
 * Carries twenty-two constructor values. playerOpen and playbackUrl are plain values fixed when
 * the instance is built, so they change only when a new instance is made. The rest are State or
 * MutableState holders or shared objects such as the player, managers, client and scope, which the
 * content receives by reference. Every value goes to StreamForgeTvScreenContent positionally, in
 * constructor order. Several share a type, such as playbackError and autoSubtitleUrl or
 * playerSessionOpen and aiLoading, so a swapped argument would compile yet wire the wrong state.
 */
internal class TvScreenSurface(
    private val playerOpen: Boolean,
    private val playbackUrl: String?,
    private val player: MpvController,
    private val libraryManager: LibraryManager,
    private val playbackEngine: StreamPlaybackEngine,
    private val browser: State<StremioBrowserState>,
    private val library: State<LibraryState>,
    private val stremio: StremioClient,
    private val resumePositionMs: MutableLongState,
    private val pendingStream: MutableState<StremioStream?>,
    private val playingItem: MutableState<SavedTitle?>,
    private val playerSessionOpen: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val autoSubtitleUrl: MutableState<String?>,
    private val playbackState: State<StreamPlaybackUiState>,
    private val destination: MutableState<TvDestination>,
    private val accountManager: AccountManager,
    private val updateManager: AppUpdateManager,
    private val scope: CoroutineScope,
    private val accountBridge: LibraryAccountBridge,
    private val aiItems: MutableState<List<StremioMetaItem>>,
    private val aiLoading: MutableState<Boolean>
) {
    /**
     * Called directly by StreamForgeTvScreen, which builds a new instance on each composition.
     */
    @Composable
    operator fun invoke() {
        // Fills the whole screen with TvBackground and hands every dependency to StreamForgeTvScreenContent,
        // which serves as the Surface's composable content.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = TvBackground,
            content = { StreamForgeTvScreenContent(
                playerOpen,
                playbackUrl,
                player,
                libraryManager,
                playbackEngine,
                browser,
                library,
                stremio,
                resumePositionMs,
                pendingStream,
                playingItem,
                playerSessionOpen,
                playbackError,
                autoSubtitleUrl,
                playbackState,
                destination,
                accountManager,
                updateManager,
                scope,
                accountBridge,
                aiItems,
                aiLoading
            )() },
        )
    }
}
