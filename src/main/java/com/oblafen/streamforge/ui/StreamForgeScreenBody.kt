/*
 * Draws the app's main screen from a large set of shared state handles and managers passed in at
 * construction. When playerOpen is true, a full-screen playback stage takes the main area;
 * otherwise it shows a loading spinner, the profile gate or the main content. Overlays for social
 * notifications, a cast control bar and an update prompt may be drawn on top. The callbacks built
 * here write back into the same MutableState fields (playerOpen, pending, playingItem,
 * pendingAutoPlay, socialBanner and others) that both branches read. Those writes are what move
 * the screen between the player and the rest of the app. No stream is started directly here; play,
 * episode, cast and invite work is handed to helper functions and managers.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.cast.CastPlaybackState
import com.oblafen.streamforge.library.BingeMode
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.playback.StreamPlaybackUiState
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.pro.ProEntitlementState
import com.oblafen.streamforge.pro.ProFeature
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialNotification
import com.oblafen.streamforge.stremio.DebridCacheStatus
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Screen body: playback stage or loading/profiles/main content, then social banner, cast mini bar and update prompt.
internal class StreamForgeScreenBody(
    private val player: MpvController?,
    private val streamOpenError: String?,
    private val browserState: State<StremioBrowserState>,
    private val libraryState: State<LibraryState>,
    private val castPlayback: CastPlaybackController,
    private val playback: StreamPlaybackEngine,
    private val library: LibraryManager,
    private val stremio: StremioClient,
    private val app: StreamForgeApp,
    private val screenScope: CoroutineScope,
    private val onEnterPictureInPicture: () -> Boolean,
    private val castState: State<CastPlaybackState>,
    private val accountState: State<AccountState>,
    private val accountGateRequired: Boolean,
    private val accounts: AccountManager,
    private val accountBridge: LibraryAccountBridge,
    private val updateManager: AppUpdateManager,
    private val activity: Activity,
    private val playerOpen: MutableState<Boolean>,
    private val playingItem: MutableState<SavedTitle?>,
    private val artwork: MutableState<String?>,
    private val playbackState: State<StreamPlaybackUiState>,
    private val proState: State<ProEntitlementState>,
    private val pending: MutableState<StremioStream?>,
    private val resumePositionMs: MutableLongState,
    private val lastKnownPositionMs: MutableLongState,
    private val pendingAutoPlay: MutableState<Boolean>,
    private val autoAdvancedVideoId: MutableState<String?>,
    private val askAiSubject: MutableState<SavedTitle?>,
    private val page: MutableState<AppPage>,
    private val startFreshDiscoverSession: () -> Unit,
    private val myStuffResetKey: MutableIntState,
    private val discoverListState: LazyListState,
    private val askAiListState: LazyListState,
    private val socialClient: SocialClient,
    private val context: Context,
    private val discoverSearch: MutableState<String>,
    private val discoverType: MutableState<String>,
    private val discoverGenre: MutableState<String>,
    private val discoverDecade: MutableState<String>,
    private val discoverCatalogKey: MutableState<String?>,
    private val discoverShuffleSeed: MutableIntState,
    private val discoverSessionItems: MutableState<List<StremioMetaItem>>,
    private val discoverReturnIndex: MutableIntState,
    private val discoverReturnOffset: MutableIntState,
    private val discoverRestorePending: MutableState<Boolean>,
    private val updateState: State<AppUpdateState>,
    private val socialBanner: MutableState<SocialNotification?>,
    private val skippedCollectionInviteIds: MutableState<Set<String>>,
) : @Composable () -> Unit {
    // Because the class implements a composable function type, an instance can be passed wherever
    // a composable lambda is expected. invoke reads the State fields through .value during
    // composition, so a change to any of them recomposes this body. accountGateRequired and the
    // other plain vals are fixed for the life of an instance.
    @Composable
    override fun invoke() {
        // Children of the Box are stacked in the order they are declared. The banner, cast bar and
        // update prompt come after the main content, so they draw above it, and each places itself
        // with Modifier.align.
        Box(
            modifier = Modifier
                .fillMaxSize()
                ,
            contentAlignment = Alignment.TopStart,
        ) {
            // The player stage fully replaces the spinner, profiles and main content rather than
            // sitting on top of them. The banner and cast bar further down also check playerOpen,
            // so neither shows over the stage.
            if (playerOpen.value) {
                // selectedDetails is null when nothing is selected in the browser. Each text field
                // then falls back to playingItem and then to a fixed value. Example: no details
                // and a playingItem named "Heat" give the title "Heat"; if both are null the title
                // is "Preparing stream" and the type is "movie".
                val selectedDetails = browserState.value.selectedDetails
                // isEpisodeWatched builds a "type:id:episodeId" token and checks it against
                // watchedTokens. The lambda reads both State objects when it is called, so
                // remembering it keyed on the State objects still sees current data. bingeMode
                // parses the stored name only when SMART_BINGE is owned; an unknown name makes
                // valueOf throw, and runCatching then gives ASK. streamError prefers the playback
                // engine's error over streamOpenError. isCachedStream and streamHeaders depend on
                // pending, so they become false and empty whenever pending is cleared.
                PlaybackStage(
                    player = player,
                    title = selectedDetails?.item?.name ?: playingItem.value?.name ?: "Preparing stream",
                    displayTitle = selectedDetails?.item?.name ?: playingItem.value?.name ?: "Preparing stream",
                    type = selectedDetails?.item?.type ?: playingItem.value?.type ?: "movie",
                    description = selectedDetails?.item?.description,
                    people = selectedDetails?.item?.cast.orEmpty(),
                    artwork = artwork.value,
                    status = playbackState.value.status,
                    progress = playbackState.value.progress,
                    streamError = playbackState.value.error ?: streamOpenError,
                    subtitleTracks = browserState.value.subtitles,
                    episodes = selectedDetails?.videos.orEmpty(),
                    selectedEpisode = browserState.value.selectedVideo,
                    isEpisodeWatched = remember(browserState, libraryState) { { episodeId -> browserState.value.selectedDetails?.item?.let { item -> "${item.type}:${item.id}:$episodeId" in libraryState.value.watchedTokens } ?: false } },
                    doubleTapSeekSeconds = libraryState.value.doubleTapSeekSeconds,
                    nextEpisodePromptSeconds = libraryState.value.nextEpisodePromptSeconds,
                    bingeMode = if (proState.value.has(ProFeature.SMART_BINGE)) runCatching { BingeMode.valueOf(libraryState.value.bingeMode) }.getOrDefault(BingeMode.ASK) else BingeMode.ASK,
                    hasAskAiPlus = proState.value.has(ProFeature.SCENE_ASK_AI_PLUS),
                    isCachedStream = pending.value?.cacheStatus == DebridCacheStatus.CACHED,
                    playingTitle = playingItem.value,
                    playbackSpeed = libraryState.value.playbackSpeed,
                    preferredSubtitleLanguages = libraryState.value.preferredSubtitleLanguages,
                    subtitleScale = libraryState.value.subtitleScale,
                    subtitleColor = libraryState.value.subtitleColor,
                    subtitleBackground = libraryState.value.subtitleBackground,
                    streamUrl = playbackState.value.streamUrl,
                    streamHeaders = pending.value?.pluginRequestHeaders.orEmpty(),
                    castPlayback = castPlayback,
                    streamCandidates = browserState.value.streams,
                    selectedStream = pending.value,
                    initialPositionMs = if (castState.value.mediaLoaded) resumePositionMs.value else {
                        // Prefer the player's live position, then the last known one, then the resume point.
                        val live = player?.currentPositionMs ?: 0L
                        // This branch runs only when the cast session has no media loaded. With
                        // cast media loaded, the resume point is used directly and the local
                        // player is ignored. Example: live is 0 and lastKnownPositionMs is 42000,
                        // giving 42000; if all three are 0 the stage starts at 0.
                        when {
                            // The checks are strictly greater than zero, so a position of exactly
                            // 0 counts as having no position and falls through to the next source.
                            live > 0L -> live
                            lastKnownPositionMs.value > 0L -> lastKnownPositionMs.value
                            else -> resumePositionMs.value
                        }
                    },
                    onSelectStream = remember(browserState, playback, library, stremio, app, screenScope) { { stream -> playStream(playback, stremio, browserState, pending, artwork, playingItem, playerOpen, library, resumePositionMs, app, screenScope, stream) } },
                    onSelectEpisodeFromPlayer = remember(stremio, playback) {
                        { episode: StremioVideo ->
                            CrashLogger.log(
                                "Episode selected inside player: id=${episode.id}, title=${episode.title}, season=${episode.season}, episode=${episode.episode}"
                            )
                            // Picking an episode inside the player runs four steps: select the
                            // episode on the client, flag auto-play, drop the chosen stream, and
                            // clear the engine's playback. The stream itself is not restarted
                            // here. Clearing pending also clears the stream headers and cached
                            // flag passed to the stage.
                            stremio.selectEpisode(episode)
                            // pendingAutoPlay is also handed to StreamForgeAskAiContent, the only
                            // other reader of it that appears here.
                            pendingAutoPlay.value = true
                            pending.value = null
                            playback.clearPlayback()
                        }
                    },
                    onPlayNextEpisode = remember(stremio, playback) {
                        { episode: StremioVideo ->
                            CrashLogger.log(
                                "Playing next episode: id=${episode.id}, title=${episode.title}, season=${episode.season}, episode=${episode.episode}"
                            )
                            // This runs the same sequence as the in-player selection above; only
                            // the log text differs. The lambda is keyed on stremio and playback
                            // alone, since pending and pendingAutoPlay are fields reached through
                            // the instance.
                            stremio.selectEpisode(episode)
                            pendingAutoPlay.value = true
                            pending.value = null
                            playback.clearPlayback()
                        }
                    },
                    onSpeedChange = remember(library) { { speed -> library.setPlaybackSpeed(speed) } },
                    onSubtitleStyleChange = remember(library) { { scale, color, background -> library.setSubtitleScale(scale); library.setSubtitleColor(color); library.setSubtitleBackground(background) } },
                    onEnterPictureInPicture = onEnterPictureInPicture,
                    onStopCast = remember(castState, player, library, browserState, castPlayback) { { stopCast(player, castPlayback, castState, playingItem, library, browserState, playerOpen) } },
                    onClose = remember(castState, player, library, browserState, accountState, app, playback) { { closePlayer(player, playback ,castState, playingItem, library, browserState, accountState, app, playerOpen, pending, artwork, resumePositionMs, autoAdvancedVideoId) } },
                )
            } else {
                // Until the account state reports initialized, only a centred spinner is composed,
                // so neither the profile gate nor the main content composes before then.
                if (!accountState.value.initialized) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else if (accountGateRequired) {
                    // accountGateRequired is a plain Boolean fixed at construction, not a State. A
                    // change to it shows only when a new instance is invoked.
                    ProfilesPage(
                        modifier = Modifier.fillMaxSize(),
                        library = library,
                        libraryState = libraryState.value,
                        accounts = accounts,
                        accountState = accountState.value,
                        bridge = accountBridge,
                    )
                } else {
                    // The Ask AI opener is remembered keyed on stremio, so nested content gets the
                    // same lambda across recompositions unless the client changes.
                    val openAskAi = remember(stremio) {
                        { title: SavedTitle ->
                            askAiSubject.value = title
                            // The AI page and its subject are set before the browser is sent home
                            // and every open view is closed.
                            page.value = AppPage.AI
                            stremio.goHome()
                            stremio.closeAll()
                        }
                    }
                    // Providing the opener through LocalOpenAskAi lets any composable inside
                    // StreamForgeAskAiContent reach it without it being threaded through each
                    // parameter list.
                    CompositionLocalProvider(LocalOpenAskAi provides openAskAi) {
                        // The State objects themselves are passed down rather than their values,
                        // so this content reads them itself and recomposes on its own changes.
                        StreamForgeAskAiContent(
                            proState = proState,
                            stremio = stremio,
                            page = page,
                            startFreshDiscoverSession = startFreshDiscoverSession,
                            myStuffResetKey = myStuffResetKey,
                            library = library,
                            browserState = browserState,
                            playback = playback,
                            app = app,
                            screenScope = screenScope,
                            discoverListState = discoverListState,
                            askAiListState = askAiListState,
                            socialClient = socialClient,
                            context = context,
                            accounts = accounts,
                            accountBridge = accountBridge,
                            updateManager = updateManager,
                            libraryState = libraryState,
                            pending = pending,
                            artwork = artwork,
                            playingItem = playingItem,
                            playerOpen = playerOpen,
                            resumePositionMs = resumePositionMs,
                            discoverSearch = discoverSearch,
                            discoverType = discoverType,
                            discoverGenre = discoverGenre,
                            discoverDecade = discoverDecade,
                            discoverCatalogKey = discoverCatalogKey,
                            discoverShuffleSeed = discoverShuffleSeed,
                            discoverSessionItems = discoverSessionItems,
                            discoverReturnIndex = discoverReturnIndex,
                            discoverReturnOffset = discoverReturnOffset,
                            discoverRestorePending = discoverRestorePending,
                            askAiSubject = askAiSubject,
                            accountState = accountState,
                            pendingAutoPlay = pendingAutoPlay,
                            updateState = updateState,
                        )()
                    }
                }
            }

            // takeUnless yields null while the player is open, so the banner is hidden without
            // clearing socialBanner. A pending notification therefore reappears once the player
            // closes.
            socialBanner.value?.takeUnless { playerOpen.value }?.let { notification ->
                InAppSocialNotification(
                    notification = notification,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    onDismiss = remember(notification) {
                        {
                            // Dismissing a collection invite records its id, and set addition
                            // ignores duplicates. Writing a new Set back into the state is what
                            // makes the change observable; other notification kinds record
                            // nothing.
                            if (notification.isCollectionInvite) {
                                skippedCollectionInviteIds.value =
                                    skippedCollectionInviteIds.value + notification.id
                            }
                            // Every dismiss clears the banner, whatever the notification kind.
                            socialBanner.value = null
                        }
                    },
                    onAccept = if (notification.isCollectionInvite) {
                        // Accept and decline callbacks exist only for collection invites; other
                        // notifications get null for both. The remember keys include the
                        // notification, so a new banner builds fresh callbacks.
                        remember(libraryState, screenScope, library, socialClient, notification, context) {
                            {
                                // The active profile id is read when the button is pressed. If it
                                // is null or blank nothing is launched, and the banner stays on
                                // screen.
                                val profileId = libraryState.value.activeProfileId
                                if (!profileId.isNullOrBlank()) {
                                    // The invite call runs in screenScope so it can suspend past
                                    // the click. It is handed socialBanner, the state that holds
                                    // the banner.
                                    screenScope.launch {
                                        acceptCollectionInvite(
                                            library, socialClient, profileId,
                                            notification, context, socialBanner,
                                        )
                                    }
                                }
                            }
                        }
                    } else null,
                    onDecline = if (notification.isCollectionInvite) {
                        // Decline mirrors accept, but its keys omit context because
                        // rejectCollectionInvite is not given one.
                        remember(libraryState, screenScope, library, socialClient, notification) {
                            {
                                // The same rule as accept applies: with no active profile the
                                // press does nothing.
                                val profileId = libraryState.value.activeProfileId
                                if (!profileId.isNullOrBlank()) {
                                    screenScope.launch {
                                        rejectCollectionInvite(
                                            library, socialClient, profileId,
                                            notification, socialBanner,
                                        )
                                    }
                                }
                            }
                        }
                    } else null,
                )
            }

            // The cast bar appears only while the player stage is closed and a cast session
            // reports connected. Expanding it reopens the stage, which hides the bar again.
            if (!playerOpen.value && castState.value.connected) {
                // The title comes from the playing item first, then the cast session's title if it
                // is not blank, then a fixed label. Example: with no playing item and an empty
                // cast title, the bar shows the fixed label.
                val castingFallback = castState.value.title.takeIf { it.isNotBlank() } ?: "Cinemize"
                // The bar sits at the bottom, inside the navigation bar inset, raised a further
                // 88dp. Its seek, pause and stop buttons act on the cast controller, not the local
                // player. Stop is delegated to onStopCast together with the playback-related
                // state.
                CastMiniBar(
                    title = playingItem.value?.name ?: castingFallback,
                    deviceName = castState.value.deviceName,
                    paused = castState.value.paused,
                    artwork = artwork.value ?: castState.value.artwork,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 88.dp),
                    onExpand = remember { { playerOpen.value = true } },
                    onSeekBack = remember(castPlayback) { { castPlayback.seekBy(-10) } },
                    onTogglePause = remember(castPlayback) { { castPlayback.togglePause() } },
                    onSeekForward = remember(castPlayback) { { castPlayback.seekBy(10) } },
                    onStop = remember(castState, player, library, browserState, castPlayback) {
                        { stopCast(player, castPlayback, castState, playingItem, library, browserState, playerOpen) }
                    },
                )
            }

            // The update prompt is held back while the player is open or the settings page is
            // showing; otherwise it appears whenever updateState asks to prompt.
            if (!playerOpen.value && page.value != AppPage.SETTINGS && updateState.value.shouldPrompt) {
                AppUpdatePrompt(
                    updateManager = updateManager,
                    updateState = updateState.value,
                    activity = activity,
                )
            }
        }
    }
}
