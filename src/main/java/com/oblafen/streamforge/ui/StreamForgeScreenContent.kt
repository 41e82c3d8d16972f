/*
 * Routes the scaffold body to one page composable chosen by the current AppPage held in shared
 * Compose state. It hands each page the browser, library, account and update snapshots it reads,
 * plus callbacks that write back into the same mutable holders. All state lives in holders passed
 * to the constructor, so the caller owns it and pages can be swapped without losing discover
 * filters, scroll positions or the playing item. Reading a holder's value during invoke subscribes
 * the composition to it, so changing the page or the selected title recomposes into the matching
 * branch. Callbacks are wrapped in remember so pages get stable lambdas across recompositions.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold content of [com.oblafen.streamforge.ui.StreamForgeScreen]: routes to
 * the page for the current [AppPage], showing the details page instead of
 * Home or Discover while a title is selected.
 */
class StreamForgeScreenContent(
    private val stremio: StremioClient,
    private val library: LibraryManager,
    private val stateDelegate: State<StremioBrowserState>,
    private val playback: StreamPlaybackEngine,
    private val app: StreamForgeApp,
    private val screenScope: CoroutineScope,
    private val startFreshDiscoverSession: () -> Unit,
    private val discoverListState: LazyListState,
    private val askAiListState: LazyListState,
    private val socialClient: SocialClient,
    private val context: Context,
    private val accounts: AccountManager,
    private val accountBridge: LibraryAccountBridge,
    private val updateManager: AppUpdateManager,
    private val pageDelegate: MutableState<AppPage>,
    private val libraryStateDelegate: State<LibraryState>,
    private val pendingDelegate: MutableState<StremioStream?>,
    private val artworkDelegate: MutableState<String?>,
    private val playingItemDelegate: MutableState<SavedTitle?>,
    private val playerOpenDelegate: MutableState<Boolean>,
    private val resumePositionMsDelegate: MutableLongState,
    private val discoverSearchDelegate: MutableState<String>,
    private val discoverTypeDelegate: MutableState<String>,
    private val discoverGenreDelegate: MutableState<String>,
    private val discoverDecadeDelegate: MutableState<String>,
    private val discoverCatalogKeyDelegate: MutableState<String?>,
    private val discoverShuffleSeedDelegate: MutableIntState,
    private val discoverSessionItemsDelegate: MutableState<List<StremioMetaItem>>,
    private val discoverReturnIndexDelegate: MutableIntState,
    private val discoverReturnOffsetDelegate: MutableIntState,
    private val discoverRestorePendingDelegate: MutableState<Boolean>,
    private val askAiSubjectDelegate: MutableState<SavedTitle?>,
    private val myStuffResetKeyDelegate: MutableIntState,
    private val accountStateDelegate: State<AccountState>,
    private val pendingAutoPlayDelegate: MutableState<Boolean>,
    private val updateStateDelegate: State<AppUpdateState>,
) : @Composable (PaddingValues) -> Unit {

    // Implements the composable function type, so an instance can be passed directly as scaffold
    // content. The padding argument is the scaffold's inner padding, and it is applied through
    // Modifier.padding to whichever single page this call composes.
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Only one branch composes at a time, and leaving a page removes its composables. State
        // kept in the constructor holders, including both LazyListState objects, outlives the
        // switch because it is owned outside this class.
        when (pageDelegate.value) {
            AppPage.HOME -> {
                // Home and Discover both show DetailsPage while the browser state has a selected
                // title. The chosen page is kept, so the same tab shows its list view again once
                // selectedDetails is null.
                if (stateDelegate.value.selectedDetails != null) {
                    // Both stateDelegate.value and libraryStateDelegate.value are read here, so a
                    // change to either recomposes the details page with fresh snapshots.
                    DetailsPage(
                        modifier = Modifier.padding(padding),
                        state = stateDelegate.value,
                        stremio = stremio,
                        library = library,
                        libraryState = libraryStateDelegate.value,
                        open = remember(
                            stateDelegate,
                            playback,
                            library,
                            stremio,
                            app,
                            screenScope,
                        ) {
                            // openDetails runs only when one of the remember keys changes, and its
                            // result is cached and passed as the open callback. The shared
                            // pending-stream, artwork, playing-item, player-open and
                            // resume-position holders are passed in for it to use.
                            openDetails(
                                playback = playback,
                                stremio = stremio,
                                stateDelegate = stateDelegate,
                                pending = pendingDelegate,
                                artwork = artworkDelegate,
                                playingItem = playingItemDelegate,
                                playerOpen = playerOpenDelegate,
                                library = library,
                                resumePositionMs = resumePositionMsDelegate,
                                app = app,
                                scope = screenScope,
                            )
                        },
                    )
                } else {
                    // Home list view; its one navigation callback moves the user to Discover.
                    RebuiltForYouPage(
                        modifier = Modifier.padding(padding),
                        state = stateDelegate.value,
                        stremio = stremio,
                        library = library,
                        libraryState = libraryStateDelegate.value,
                        openDiscover = remember(stremio) {
                            {
                                // The caller's session reset runs first and the page write
                                // follows. Both happen inside the same handler before the next
                                // recomposition, so Discover first composes with whatever the
                                // reset left in the shared holders.
                                startFreshDiscoverSession()
                                pageDelegate.value = AppPage.DISCOVER
                                stremio.goHome()
                                // The two client calls come after the page write, so their effects
                                // reach this class only through stateDelegate on a later
                                // recomposition.
                                stremio.closeAll()
                            }
                        },
                    )
                }
            }
            // Filters, shuffle seed, session items and scroll data for Discover all live in
            // constructor holders, so they persist while the details page temporarily replaces the
            // list.
            AppPage.DISCOVER -> {
                if (stateDelegate.value.selectedDetails != null) {
                    DetailsPage(
                        modifier = Modifier.padding(padding),
                        state = stateDelegate.value,
                        stremio = stremio,
                        library = library,
                        libraryState = libraryStateDelegate.value,
                        open = remember(
                            stateDelegate,
                            playback,
                            library,
                            stremio,
                            app,
                            screenScope,
                        ) {
                            // This is a separate remember call site from the Home branch, so it
                            // keeps its own cached callback built from the same keys and holders.
                            openDetails(
                                playback = playback,
                                stremio = stremio,
                                stateDelegate = stateDelegate,
                                pending = pendingDelegate,
                                artwork = artworkDelegate,
                                playingItem = playingItemDelegate,
                                playerOpen = playerOpenDelegate,
                                library = library,
                                resumePositionMs = resumePositionMsDelegate,
                                app = app,
                                scope = screenScope,
                            )
                        },
                    )
                } else {
                    // Each filter arrives as a value plus a setter. The setters are remembered
                    // without keys because they only write to holders fixed for this object's
                    // lifetime, so the same lambda instances are reused on every recomposition.
                    // shuffleSeed is passed read-only, and this class never changes it.
                    RebuiltDiscoverPage(
                        modifier = Modifier.padding(padding),
                        state = stateDelegate.value,
                        stremio = stremio,
                        library = library,
                        search = discoverSearchDelegate.value,
                        setSearch = remember { { discoverSearchDelegate.value = it } },
                        selectedType = discoverTypeDelegate.value,
                        setSelectedType = remember { { discoverTypeDelegate.value = it } },
                        selectedGenre = discoverGenreDelegate.value,
                        setSelectedGenre = remember { { discoverGenreDelegate.value = it } },
                        selectedDecade = discoverDecadeDelegate.value,
                        setSelectedDecade = remember { { discoverDecadeDelegate.value = it } },
                        selectedCatalogKey = discoverCatalogKeyDelegate.value,
                        setSelectedCatalogKey = remember { { discoverCatalogKeyDelegate.value = it } },
                        shuffleSeed = discoverShuffleSeedDelegate.intValue,
                        sessionItems = discoverSessionItemsDelegate.value,
                        onSessionItemsChange = remember {
                            { newItems -> discoverSessionItemsDelegate.value = newItems }
                        },
                        onStartFreshSession = startFreshDiscoverSession,
                        listState = discoverListState,
                        restoreIndex = discoverReturnIndexDelegate.intValue,
                        restoreOffset = discoverReturnOffsetDelegate.intValue,
                        restorePending = discoverRestorePendingDelegate.value,
                        onRestoreComplete = remember {
                            { discoverRestorePendingDelegate.value = false }
                        },
                        onOpenItem = remember(discoverListState, stremio) {
                            { item ->
                                // Save scroll position BEFORE navigating away so we can
                                // restore it when the user comes back.
                                discoverReturnIndexDelegate.intValue =
                                    discoverListState.firstVisibleItemIndex
                                // Worked example: if the first visible item is index 12, scrolled
                                // 40 px past its top, then 12 and 40 are stored here. They are
                                // handed back as restoreIndex and restoreOffset when the Discover
                                // list composes again.
                                discoverReturnOffsetDelegate.intValue =
                                    discoverListState.firstVisibleItemScrollOffset
                                // Marks the restore as due. The flag reaches RebuiltDiscoverPage
                                // as restorePending and stays true until onRestoreComplete sets it
                                // back to false.
                                discoverRestorePendingDelegate.value = true
                                // The load is requested only after the index, offset and flag are
                                // written, so the saved values are already in place before any
                                // state change the load causes.
                                stremio.loadDetails(item)
                            }
                        },
                    )
                }
            }
            // askAiListState is owned outside this class, so the AI list keeps its scroll position
            // when the user switches pages and comes back.
            AppPage.AI -> {
                // The subject holder is a one-shot hand-off: the page gets the pending SavedTitle,
                // and onSubjectDone sets it to null. After that, the same subject is not passed in
                // again.
                AskAiPage(
                    modifier = Modifier.padding(padding),
                    state = stateDelegate.value,
                    stremio = stremio,
                    library = library,
                    libraryState = libraryStateDelegate.value,
                    listState = askAiListState,
                    subject = askAiSubjectDelegate.value,
                    onSubjectDone = remember {
                        { askAiSubjectDelegate.value = null }
                    },
                    onOpenRecommendation = remember(
                        stateDelegate,
                        playback,
                        library,
                        stremio,
                        app,
                        screenScope,
                    ) {
                        // This callback is built from the same arguments and keys as the details
                        // page callbacks, so a recommendation goes through the same openDetails
                        // path.
                        openDetails(
                            playback = playback,
                            stremio = stremio,
                            stateDelegate = stateDelegate,
                            pending = pendingDelegate,
                            artwork = artworkDelegate,
                            playingItem = playingItemDelegate,
                            playerOpen = playerOpenDelegate,
                            library = library,
                            resumePositionMs = resumePositionMsDelegate,
                            app = app,
                            scope = screenScope,
                        )
                    },
                )
            }
            AppPage.MY_STUFF -> {
                // resetKey is passed straight through from its holder. isSignedIn is read from the
                // account state on each recomposition, so signing in or out recomposes this page.
                MyStuffPage(
                    modifier = Modifier.padding(padding),
                    state = stateDelegate.value,
                    stremio = stremio,
                    libraryState = libraryStateDelegate.value,
                    library = library,
                    resetKey = myStuffResetKeyDelegate.intValue,
                    isSignedIn = accountStateDelegate.value.signedIn,
                    socialClient = socialClient,
                    open = remember(
                        stateDelegate,
                        playback,
                        library,
                        stremio,
                        app,
                        screenScope,
                    ) {
                        openDetails(
                            playback = playback,
                            stremio = stremio,
                            stateDelegate = stateDelegate,
                            pending = pendingDelegate,
                            artwork = artworkDelegate,
                            playingItem = playingItemDelegate,
                            playerOpen = playerOpenDelegate,
                            library = library,
                            resumePositionMs = resumePositionMsDelegate,
                            app = app,
                            scope = screenScope,
                        )
                    },
                    onResumeItem = remember(context, library, playback) {
                        // resumeSavedTitle is called once per context, library and playback
                        // combination, and the callback it returns is cached. It receives the same
                        // pending, playing-item, artwork, resume-position and player-open holders
                        // that openDetails uses.
                        resumeSavedTitle(
                            context = context,
                            library = library,
                            playback = playback,
                            pending = pendingDelegate,
                            playingItem = playingItemDelegate,
                            artwork = artworkDelegate,
                            resumePositionMs = resumePositionMsDelegate,
                            playerOpen = playerOpenDelegate,
                        )
                    },
                    openDetails = remember(stremio) {
                        { saved ->
                            stremio.loadDetails(saved.toMetaItem(), preferredVideoId = saved.videoId)
                        }
                    },
                    onPlayEpisode = remember(stremio) {
                        { saved ->
                            // Same as openDetails but also flags that the
                            // player should open automatically once the
                            // details have loaded.
                            stremio.loadDetails(saved.toMetaItem(), preferredVideoId = saved.videoId)
                            // The flag is set after the load is requested. Nothing in this class
                            // clears it, so reading and resetting it is left to whatever code
                            // observes pendingAutoPlayDelegate.
                            pendingAutoPlayDelegate.value = true
                        }
                    },
                )
            }
            AppPage.SETTINGS -> {
                // Settings receives the account manager, library bridge and update manager
                // together with their current state snapshots, so account or update changes
                // recompose it.
                SettingsPage(
                    modifier = Modifier.padding(padding),
                    state = stateDelegate.value,
                    stremio = stremio,
                    library = library,
                    libraryState = libraryStateDelegate.value,
                    accounts = accounts,
                    accountState = accountStateDelegate.value,
                    accountBridge = accountBridge,
                    updateManager = updateManager,
                    updateState = updateStateDelegate.value,
                    onOpenItem = remember(stremio) {
                        { type, id, name ->
                            pageDelegate.value = AppPage.HOME
                            // The page is set to Home before loading, so the details show under
                            // the Home branch whichever page the user came from. Only id, type and
                            // name are known here, so a minimal meta item is built. A blank or
                            // whitespace-only name such as "  " becomes "Loading…", while a name
                            // like "Dune" is kept as is.
                            stremio.loadDetails(
                                com.oblafen.streamforge.stremio.StremioMetaItem(
                                    id = id,
                                    type = type,
                                    name = name.ifBlank { "Loading…" },
                                ),
                            )
                        }
                    },
                )
            }
        }
    }
}
