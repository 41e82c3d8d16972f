/*
 * Lays out the app's main screen outside the player as a Material Scaffold: a top bar built from
 * the entitlement state, a bottom bar given the page state and reset hooks, and a content area.
 * StreamForgeScreenBody builds an instance and invokes it at once, inside a composition local that
 * supplies the Ask AI opener. The instance holds the same state holders the body owns. A page,
 * discover or playback change written through the bars or the content is therefore seen by the
 * body as well.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.pro.ProEntitlementState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import kotlinx.coroutines.CoroutineScope

/**
 * Because this implements a composable function type, the caller builds and invokes it in one
 * expression. It keeps only the handles it was given, with no state of its own, so constructing a
 * fresh one on each recomposition changes nothing it reads.
 */
internal class StreamForgeAskAiContent(
    private val proState: State<ProEntitlementState>,
    private val stremio: StremioClient,
    private val page: MutableState<AppPage>,
    private val startFreshDiscoverSession: () -> Unit,
    private val myStuffResetKey: MutableIntState,
    private val library: LibraryManager,
    private val browserState: State<StremioBrowserState>,
    private val playback: StreamPlaybackEngine,
    private val app: StreamForgeApp,
    private val screenScope: CoroutineScope,
    private val discoverListState: LazyListState,
    private val askAiListState: LazyListState,
    private val socialClient: SocialClient,
    private val context: Context,
    private val accounts: AccountManager,
    private val accountBridge: LibraryAccountBridge,
    private val updateManager: AppUpdateManager,
    private val libraryState: State<LibraryState>,
    private val pending: MutableState<StremioStream?>,
    private val artwork: MutableState<String?>,
    private val playingItem: MutableState<SavedTitle?>,
    private val playerOpen: MutableState<Boolean>,
    private val resumePositionMs: MutableLongState,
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
    private val askAiSubject: MutableState<SavedTitle?>,
    private val accountState: State<AccountState>,
    private val pendingAutoPlay: MutableState<Boolean>,
    private val updateState: State<AppUpdateState>
) : @Composable () -> Unit {
    // The top bar, bottom bar and content calls each return a value used as a composable slot. The
    // content's result is then invoked with pad, the padding Scaffold computes from the bars.
    // proState reaches only the top bar. The content receives thirty-six arguments in a fixed
    // order that must match its parameter list. The background is fixed to Bg.
    @Composable
    override fun invoke() = Scaffold(
topBar = StreamForgeScreenTopBar(proState),
bottomBar = StreamForgeScreenBottomBar(stremio, page, startFreshDiscoverSession, myStuffResetKey),
containerColor = Bg
) { pad -> StreamForgeScreenContent(stremio, library, browserState, playback, app, screenScope, startFreshDiscoverSession, discoverListState, askAiListState, socialClient, context, accounts, accountBridge, updateManager, page, libraryState, pending, artwork, playingItem, playerOpen, resumePositionMs, discoverSearch, discoverType, discoverGenre, discoverDecade, discoverCatalogKey, discoverShuffleSeed, discoverSessionItems, discoverReturnIndex, discoverReturnOffset, discoverRestorePending, askAiSubject, myStuffResetKey, accountState, pendingAutoPlay, updateState)(pad) }
}
