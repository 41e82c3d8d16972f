/*
 * Chooses and draws the single TV screen that fits the current playback and browsing state. All of
 * it happens in invoke, which checks four cases in order: the player with a ready URL, the player
 * still preparing, a selected title's details, and otherwise the browse shell with a navigation
 * rail. Playback, selection, error and destination values are shared through the State and
 * MutableState holders passed to the constructor, so the callbacks built here write to the same
 * state that later recompositions read. Opening and closing playback goes through playStream and
 * closePlayer, and browse selections go through per-destination action builders.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
import kotlinx.coroutines.launch

/**
 * Holds the screen's dependencies. The MutableState fields are shared holders, so lambdas that
 * capture them read and write their current values at call time, not copies taken at construction.
 */
internal class StreamForgeTvScreenContent(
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
    private val aiLoading: MutableState<Boolean>,
) {
    /**
     * Each branch below returns, so exactly one screen is drawn per composition. The order
     * matters: an open player hides details, and details hide the browse shell.
     */
    @Composable operator fun invoke() {
        // A ready URL means the stream has resolved and the player can render. playerOpen with a
        // null URL falls through to the preparing screen.
        if (playerOpen && playbackUrl != null) {
            // The lambda is rebuilt only when player, libraryManager or playbackEngine change. The
            // other arguments are state holders, so a remembered lambda still sees their latest
            // values.
            val stopPlayer = remember(player, libraryManager, playbackEngine) { { closePlayer(playbackEngine, player, playingItem, libraryManager, playerSessionOpen, playbackError, pendingStream, resumePositionMs, autoSubtitleUrl) } }
            // The title falls back from the episode title to the details item name, then the
            // pending stream title, then a fixed string. For example, a movie with no episode
            // selected and an item named "Dune" shows "Dune". A null pluginRequestHeaders becomes
            // an empty value through orEmpty.
            TvPlaybackStage(
                player = player,
                sourceUrl = playbackUrl,
                resumePositionMs = resumePositionMs.longValue,
                title = browser.value.selectedVideo?.title ?: browser.value.selectedDetails?.item?.name ?: pendingStream.value?.title ?: "Cinemize",
                subtitles = browser.value.subtitles,
                requestHeaders = pendingStream.value?.pluginRequestHeaders.orEmpty(),
                onClose = stopPlayer,
            )
        } else if (playerOpen) {
            // Uses the same close action and remember keys as the ready-player branch, so
            // cancelling while preparing resets the same shared state.
            val cancelPlayback = remember(player, libraryManager, playbackEngine) { { closePlayer(playbackEngine, player, playingItem, libraryManager, playerSessionOpen, playbackError, pendingStream, resumePositionMs, autoSubtitleUrl) } }
            // The poster prefers the background image over the poster. The error prefers the
            // engine's error over the locally held playbackError, which is the reverse of the
            // order used on the details screen.
            TvPlaybackPreparing(
                title = browser.value.selectedVideo?.title ?: browser.value.selectedDetails?.item?.name ?: pendingStream.value?.title ?: "Cinemize",
                poster = browser.value.selectedDetails?.item?.background ?: browser.value.selectedDetails?.item?.poster,
                status = playbackState.value.status,
                progress = playbackState.value.progress,
                peers = playbackState.value.peers,
                downloadRate = playbackState.value.downloadRate,
                error = playbackState.value.error ?: playbackError.value,
                onCancel = cancelPlayback,
                // Retries the pending stream, or closes the player when none is pending.
                onRetry = { pendingStream.value?.let { stream -> playStream(stremio, playbackEngine, playbackError, browser, library, libraryManager, resumePositionMs, pendingStream, playingItem, autoSubtitleUrl, playerSessionOpen, stream) } ?: closePlayer(playbackEngine, player, playingItem, libraryManager, playerSessionOpen, playbackError, pendingStream, resumePositionMs, autoSubtitleUrl) },
            )
        } else if (browser.value.selectedDetails != null) {
            // The remember keys include browser and library, so the lambda is rebuilt if those
            // holder objects are swapped. Changes to their contents alone do not rebuild it.
            val streamSelect = remember(browser, library, libraryManager, stremio, playbackEngine) { { stream: StremioStream -> playStream(stremio, playbackEngine, playbackError, browser, library, libraryManager, resumePositionMs, pendingStream, playingItem, autoSubtitleUrl, playerSessionOpen, stream) } }
            // The !! reads rely on the else-if check above. Here playbackError takes precedence
            // over the browser's error. Back and watching-changed do the same thing: clear the
            // error, then clear the selection. Picking an episode also clears the error first, so
            // a stale failure never shows against a new choice.
            TvDetails(
                item = browser.value.selectedDetails!!.item,
                videos = browser.value.selectedDetails!!.videos,
                selectedVideo = browser.value.selectedVideo,
                streams = browser.value.streams,
                streamLoading = browser.value.isLoading,
                status = browser.value.status,
                error = playbackError.value ?: browser.value.error,
                libraryManager = libraryManager,
                library = library.value,
                onBack = {
                    playbackError.value = null
                    stremio.clearSelection()
                },
                onEpisodeSelected = { video ->
                    playbackError.value = null
                    stremio.selectEpisode(video)
                },
                onWatchingChanged = {
                    playbackError.value = null
                    stremio.clearSelection()
                },
                onStreamSelected = streamSelect,
            )
        } else {
            // Lays out the browse shell as a horizontal row: the rail on the left and the content
            // on the right.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Picking a rail entry only changes destination, which recomposes the when below.
                TvNavigationRail(
                    selected = destination.value,
                    onSelected = { destination.value = it },
                )
                // weight(1f) gives the content all the width the rail leaves over.
                Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    // Only the branches listed here render anything. Since this when is used as a
                    // statement, a destination with no branch would leave the content area empty.
                    when (destination.value) {
                        TvDestination.FOR_YOU -> {
                            // Keyed only on stremio. playbackError is a holder, so a select action
                            // built earlier still clears or sets the current error.
                            val select = remember(stremio) { forYouSelectAction(stremio, playbackError) }
                            // onOpenDiscover switches the rail destination instead of opening
                            // details.
                            TvForYou(
                                stremio = stremio,
                                libraryManager = libraryManager,
                                library = library.value,
                                onSelect = select,
                                onOpenDiscover = { destination.value = TvDestination.DISCOVER },
                            )
                        }
                        TvDestination.DISCOVER -> {
                            // Same remember pattern as For You, but built from the discover
                            // action.
                            val select = remember(stremio) { discoverSelectAction(stremio, playbackError) }
                            TvDiscover(
                                stremio = stremio,
                                libraryManager = libraryManager,
                                library = library.value,
                                onSelect = select,
                            )
                        }
                        TvDestination.SEARCH -> {
                            // Same remember pattern, with the search-specific select action.
                            val select = remember(stremio) { searchSelectAction(stremio, playbackError) }
                            TvSearch(
                                stremio = stremio,
                                libraryManager = libraryManager,
                                library = library.value,
                                onSelect = select,
                            )
                        }
                        TvDestination.AI -> {
                            // The select action is keyed on stremio only, like the other
                            // destinations.
                            val select = remember(stremio) { aiSelectAction(stremio, playbackError) }
                            // capableItems joins homeMovies and homeSeries with the movies first.
                            // AI results come from aiItems and aiLoading, which are fed from
                            // outside this class.
                            TvAiHome(
                                items = aiItems.value,
                                loading = aiLoading.value,
                                libraryManager = libraryManager,
                                library = library.value,
                                capableItems = browser.value.homeMovies + browser.value.homeSeries,
                                onSelect = select,
                            )
                        }
                        TvDestination.MY_STUFF -> {
                            // Same remember pattern, with the select action for saved items.
                            val select = remember(stremio) { myStuffSelectAction(stremio, playbackError) }
                            // Passes the history, favorites and liked lists separately, as well as
                            // the whole library state used for per-item status.
                            TvMyStuff(
                                history = library.value.history,
                                favorites = library.value.favorites,
                                liked = library.value.liked,
                                libraryManager = libraryManager,
                                library = library.value,
                                onSelect = select,
                            )
                        }
                        // Sign-in runs accountSettingsAction inside a coroutine launched in the
                        // given scope, so the click handler returns at once and the work follows
                        // that scope's lifetime.
                        TvDestination.SETTINGS -> TvSettings(
                            stremio = stremio,
                            library = libraryManager,
                            accountManager = accountManager,
                            updateManager = updateManager,
                            onSignIn = { scope.launch { accountSettingsAction(accountManager, accountBridge) } },
                        )
                    }
                }
            }
        }
    }
}
