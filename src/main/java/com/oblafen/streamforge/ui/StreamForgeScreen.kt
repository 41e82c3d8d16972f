/*
 * Builds the phone screen. StreamForgeScreen collects the state flows of playback, the Stremio
 * client, the library, the account, cast, entitlements and updates, and remembers every UI holder.
 * It runs the effects for account linking, the social banner, deep links, cast player requests and
 * auto-play, then passes everything to StreamForgeScreenBody under a dark colour scheme.
 * playStream is the shared start path: it fills pending, artwork, playingItem and the resume
 * position, opens the stage and only then hands the stream's input to the engine. The remaining
 * functions are thin delegates, plus the poster card and its favourite badge.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.deeplink.CinemizeDeepLink
import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialNotification
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random

// Theme colours of the phone screen.
internal val Bg = Color(0xFF202A3F)
internal val Accent = Color(0xFFE5484D)
internal val Panel = Color(0xFF2B3550)
internal val RebuiltAccent = Color(0xFFFFC857)
internal val RebuiltPanel = Color(0xFF27324C)
internal val CollectionAccent = Color(0xFF4FC3A1)
internal val CollectionPanel = Color(0xFF243A4A)

/** Opens the Ask AI page about a title; StreamForgeScreenBody provides it to everything inside the main content. */
internal val LocalOpenAskAi = staticCompositionLocalOf<(SavedTitle) -> Unit> { {} }

/**
 * The phone screen called by MainActivity: builds the screen's state holders and hands them to
 * StreamForgeScreenBody (player, account gate or main content, and the overlays).
 */
@Composable
fun StreamForgeScreen(
    playback: StreamPlaybackEngine,
    stremio: StremioClient,
    libraryManager: LibraryManager,
    accountManager: AccountManager,
    onPlaybackActiveChange: (Boolean) -> Unit,
    onEnterPip: () -> Boolean,
) {
    val context = LocalContext.current
    // The cast requires the application object to be a StreamForgeApp; any other Application class
    // makes this line throw ClassCastException.
    val app = context.applicationContext as StreamForgeApp
    val browserState = stremio.state.collectAsState()
    val libraryState = libraryManager.state.collectAsState()
    val accountState = accountManager.state.collectAsState()
    val castState = app.castPlayback.state.collectAsState()
    val playbackState = playback.state.collectAsState()
    val proState = app.proEntitlements.state.collectAsState()
    // Keying remember on app keeps a single AppUpdateManager, and so a single state flow, across
    // recompositions; only a different app instance builds a new one.
    val updateManager = remember(app) { AppUpdateManager(app) }
    val updateState = updateManager.state.collectAsState()
    // Keyed on both app and libraryManager, so passing a different LibraryManager builds a new
    // bridge instead of keeping one bound to the old library.
    val accountBridge = remember(app, libraryManager) { LibraryAccountBridge(app, libraryManager) }
    val socialClient = remember(app) { SocialClient(app) }
    // Coroutines launched in this scope are cancelled when StreamForgeScreen leaves composition,
    // so work started through screenScope does not outlive the screen.
    val screenScope = rememberCoroutineScope()

    // These holders use remember, not rememberSaveable, so they survive recomposition but start
    // over from these defaults whenever the composition is rebuilt; the page starts on HOME.
    val page = remember { mutableStateOf(AppPage.HOME) }
    val playerOpen = remember { mutableStateOf(false) }
    val playingItem = remember { mutableStateOf<SavedTitle?>(null) }
    val artwork = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf<StremioStream?>(null) }
    val resumePositionMs = remember { mutableLongStateOf(0L) }
    val lastKnownPositionMs = remember { mutableLongStateOf(0L) }
    val pendingAutoPlay = remember { mutableStateOf(false) }
    val autoAdvancedVideoId = remember { mutableStateOf<String?>(null) }
    val askAiSubject = remember { mutableStateOf<SavedTitle?>(null) }
    val myStuffResetKey = remember { mutableIntStateOf(0) }
    val discoverListState = rememberLazyListState()
    val askAiListState = rememberLazyListState()
    val discoverSearch = remember { mutableStateOf("") }
    // The default type and the default catalog key on the next lines both use "movie"; changing
    // one without the other starts Discover with a catalog that does not match its type.
    val discoverType = remember { mutableStateOf("movie") }
    val discoverGenre = remember { mutableStateOf(DiscoverFeed.ALL_GENRES) }
    val discoverDecade = remember { mutableStateOf(DiscoverFeed.ALL_DECADES) }
    val discoverCatalogKey = remember { mutableStateOf<String?>(DiscoverFeed.allCatalogKey("movie")) }
    // A random seed is drawn at first composition, so each new composition starts Discover with a
    // different shuffle.
    val discoverShuffleSeed = remember { mutableIntStateOf(Random.nextInt()) }
    val discoverSessionItems = remember { mutableStateOf<List<StremioMetaItem>>(emptyList()) }
    val discoverReturnIndex = remember { mutableIntStateOf(0) }
    val discoverReturnOffset = remember { mutableIntStateOf(0) }
    val discoverRestorePending = remember { mutableStateOf(false) }
    val socialBanner = remember { mutableStateOf<SocialNotification?>(null) }
    val skippedCollectionInviteIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // A fresh session mixes the catalog anew from the top of the list.
    val startFreshDiscoverSession = remember {
        {
            // The lambda is remembered without keys and captures only remembered holders, so every
            // recomposition passes the same function down. Clearing discoverSessionItems drops the
            // items of the previous session.
            discoverSessionItems.value = emptyList()
            discoverShuffleSeed.intValue = Random.nextInt()
            // Zeroing index and offset together sends the list back to the top; leaving either one
            // set would restore into the middle of the new shuffle.
            discoverReturnIndex.intValue = 0
            discoverReturnOffset.intValue = 0
            // Clearing the flag keeps any restore that is still pending from being applied to the
            // new session.
            discoverRestorePending.value = false
        }
    }

    // The player exists only while the stage is open; a failure to create it is shown by the stage.
    val rememberedPlayer = remember(playerOpen.value) {
        // Keyed on playerOpen, so each toggle builds a new holder. false gives a null player; true
        // tries to create an MpvController, and if construction throws, the holder keeps a null
        // player and the exception's message instead.
        if (!playerOpen.value) RememberedMpvPlayer(null)
        else runCatching { RememberedMpvPlayer(MpvController(context)) }.getOrElse { RememberedMpvPlayer(null, it.message) }
    }
    // The block must return a DisposableEffectResult; MpvControllerDisposer is that result for
    // this holder's player, and Compose disposes it when the holder changes or the screen leaves
    // composition.
    DisposableEffect(rememberedPlayer) { MpvControllerDisposer(rememberedPlayer.player) }
    // Runs at first composition and again on every change, so the caller also hears the initial
    // false, not only the transitions.
    LaunchedEffect(playerOpen.value) { onPlaybackActiveChange(playerOpen.value) }

    // Links the signed-in account to the local library (moving a local profile's data into it the first time).
    val account = accountState.value
    // Restarts whenever sign-in, account or active profile changes; a null accountId or profile,
    // or a signed-out state, ends the effect without touching the bridge.
    LaunchedEffect(account.signedIn, account.accountId, account.activeProfileId) {
        val accountId = account.accountId ?: return@LaunchedEffect
        val profileId = account.activeProfileId ?: return@LaunchedEffect
        if (!account.signedIn) return@LaunchedEffect
        // An account seen for the first time is linked with the local profile that is active now.
        // An already linked account that switches to a profile the bridge has not linked is only
        // synced; otherwise nothing is done.
        if (!accountBridge.isLinkedTo(accountId)) {
            accountBridge.linkAccount(accountId, account.displayName.orEmpty(), account.profiles, profileId, accountBridge.activeLocalProfileId())
        } else if (!accountBridge.isLinkedProfile(accountId, profileId)) {
            accountBridge.syncProfiles(accountId, account.displayName.orEmpty(), account.profiles, profileId)
        }
    }

    // Signed in, the social banner shows what friends do, and invites to their collections.
    val bannerProfileId = libraryState.value.activeProfileId
    // The profile comes from the library state, not the account. A change to either key cancels
    // the running effect's coroutine and starts it again; signed out or with no active profile,
    // nothing new starts.
    LaunchedEffect(account.signedIn, bannerProfileId) {
        if (account.signedIn && bannerProfileId != null) feedSocialBanner(socialClient, bannerProfileId, socialBanner, skippedCollectionInviteIds)
    }

    // A link the app was opened with: a title opens its details, a collection opens My Stuff, which takes the link.
    val deepLink = app.pendingDeepLink.collectAsState().value
    val addonsLoaded = browserState.value.addons.isNotEmpty()
    LaunchedEffect(deepLink, addonsLoaded) {
        val link = deepLink ?: return@LaunchedEffect
        // Checked before the addon test, so a collection link switches pages even while no addons
        // are loaded; it is not consumed here.
        if (link.kind == CinemizeDeepLink.Kind.COLLECTION) {
            page.value = AppPage.MY_STUFF
            return@LaunchedEffect
        }
        // A title link waits while addons are empty; when they arrive, addonsLoaded changes, a key
        // of this effect, so the effect runs again.
        if (!addonsLoaded) return@LaunchedEffect
        // The link is consumed before its fields are checked, so a title link without mediaId or
        // mediaType is dropped rather than retried.
        app.consumeDeepLink()
        val id = link.mediaId ?: return@LaunchedEffect
        val type = link.mediaType ?: return@LaunchedEffect
        page.value = AppPage.HOME
        stremio.closeAll()
        // A placeholder item is loaded by id and type alone. The preferred episode id is built
        // only when both season and episode are set; for example, id tt1 with season 2 and episode
        // 5 gives tt1:2:5.
        stremio.loadDetails(
            StremioMetaItem(id = id, type = type, name = "Loading…"),
            preferredVideoId = if (link.season != null && link.episode != null) "$id:${link.season}:${link.episode}" else null,
        )
    }

    // The cast notification's tap (MainActivity's open_cast_player) opens the player on the TV's session.
    val openCastPlayer = app.openCastPlayer.collectAsState().value
    LaunchedEffect(openCastPlayer) {
        if (!openCastPlayer) return@LaunchedEffect
        // Consumed before the cast check, so the request fires once; if no cast session is
        // connected at that moment, it is discarded and the player stays closed.
        app.consumeOpenCastPlayer()
        if (castState.value.connected) playerOpen.value = true
    }

    // An episode chosen to play (in the player, its next episode, My Stuff) starts its first stream once they load.
    val autoPlayStreams = browserState.value.streams
    // Keyed on the flag and the stream list, so a list that loads after the flag is set reruns
    // this effect. The flag is cleared before playStream, so a later change to the list does not
    // start a second stream; only the first stream is used.
    LaunchedEffect(pendingAutoPlay.value, autoPlayStreams) {
        val stream = autoPlayStreams.firstOrNull()
        if (!pendingAutoPlay.value || stream == null) return@LaunchedEffect
        pendingAutoPlay.value = false
        playStream(playback, stremio, browserState, pending, artwork, playingItem, playerOpen, libraryManager, resumePositionMs, app, screenScope, stream)
    }

    // With no account and no local profile nothing can be kept, so the account page comes first.
    val accountGateRequired = !account.signedIn && libraryState.value.activeProfileId == null

    // Every page, the player and the overlays draw under this dark scheme; onSurfaceVariant is the
    // muted tone that PosterCard uses for the year.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            background = Bg,
            onBackground = Color.White,
            surface = Panel,
            onSurface = Color.White,
            surfaceVariant = Panel,
            onSurfaceVariant = Color(0xFFC4CCD6),
        )
    ) {
        Box(Modifier.background(Bg)) {
            // StreamForgeScreenBody returns a composable object that the trailing () invokes at
            // once. The activity argument casts LocalContext, so this screen must be hosted
            // directly by an Activity.
            StreamForgeScreenBody(
                player = rememberedPlayer.player,
                streamOpenError = rememberedPlayer.openError,
                browserState = browserState,
                libraryState = libraryState,
                castPlayback = app.castPlayback,
                playback = playback,
                library = libraryManager,
                stremio = stremio,
                app = app,
                screenScope = screenScope,
                onEnterPictureInPicture = onEnterPip,
                castState = castState,
                accountState = accountState,
                accountGateRequired = accountGateRequired,
                accounts = accountManager,
                accountBridge = accountBridge,
                updateManager = updateManager,
                activity = context as Activity,
                playerOpen = playerOpen,
                playingItem = playingItem,
                artwork = artwork,
                playbackState = playbackState,
                proState = proState,
                pending = pending,
                resumePositionMs = resumePositionMs,
                lastKnownPositionMs = lastKnownPositionMs,
                pendingAutoPlay = pendingAutoPlay,
                autoAdvancedVideoId = autoAdvancedVideoId,
                askAiSubject = askAiSubject,
                page = page,
                startFreshDiscoverSession = startFreshDiscoverSession,
                myStuffResetKey = myStuffResetKey,
                discoverListState = discoverListState,
                askAiListState = askAiListState,
                socialClient = socialClient,
                context = context,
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
                updateState = updateState,
                socialBanner = socialBanner,
                skippedCollectionInviteIds = skippedCollectionInviteIds,
            )()
        }
    }
}

/**
 * Starts the chosen stream: remembers it, the title and episode it plays and where to resume, opens
 * the player stage and hands the stream to the playback engine.
 */
internal fun playStream(
    playback: StreamPlaybackEngine,
    stremio: StremioClient,
    browserState: State<StremioBrowserState>,
    pending: MutableState<StremioStream?>,
    artwork: MutableState<String?>,
    playingItem: MutableState<SavedTitle?>,
    playerOpen: MutableState<Boolean>,
    library: LibraryManager,
    resumePositionMs: MutableLongState,
    app: StreamForgeApp,
    scope: CoroutineScope,
    stream: StremioStream,
) {
    // With no selected details, item and title are null, so artwork and playingItem become null
    // and the resume position falls back to 0.
    val item = browserState.value.selectedDetails?.item
    val video = browserState.value.selectedVideo
    // The episode fields come from selectedVideo. Without a selected video, videoId, videoTitle,
    // season and episode are all null, and the saved title stands for the whole item.
    val title = item?.toSavedTitle()?.copy(videoId = video?.id, videoTitle = video?.title, season = video?.season, episode = video?.episode)
    pending.value = stream
    artwork.value = item?.background ?: item?.poster
    playingItem.value = title
    // The library record for this id, type and videoId goes through usableResumePositionMs with
    // its position and duration; when there is no title or no record, playback starts at 0.
    resumePositionMs.longValue = title?.let { library.resumeFor(it.id, it.type, it.videoId) }
        ?.let { library.usableResumePositionMs(it.playbackPositionMs, it.durationMs) } ?: 0L
    // The stage opens before the engine gets input, so the player is already shown when
    // processInput runs.
    playerOpen.value = true
    // Subtitles are refreshed for this stream before its playability is checked, so the refresh
    // happens even when nothing will play.
    stremio.refreshSubtitlesForStream(stream)
    val input = stream.playableInput
    // Everything set above is kept either way; only the engine call depends on playableInput, and
    // a null input yields just the short toast.
    if (input == null) Toast.makeText(app, "This source has no playable link", Toast.LENGTH_SHORT).show()
    else playback.processInput(input)
}

/** The play path a details page hands its stream rows. */
internal fun openDetails(
    playback: StreamPlaybackEngine,
    stremio: StremioClient,
    stateDelegate: State<StremioBrowserState>,
    pending: MutableState<StremioStream?>,
    artwork: MutableState<String?>,
    playingItem: MutableState<SavedTitle?>,
    playerOpen: MutableState<Boolean>,
    library: LibraryManager,
    resumePositionMs: MutableLongState,
    app: StreamForgeApp,
    scope: CoroutineScope,
): (StremioStream) -> Unit = PlayStreamHandler1(
    playback, stremio, stateDelegate, pending, artwork, playingItem, playerOpen, library, resumePositionMs, app, scope,
)

/**
 * Writes the banner holder directly; null clears it.
 */
internal fun streamForgeScreenSetSocialBanner(socialBanner: MutableState<SocialNotification?>, value: SocialNotification?) {
    socialBanner.value = value
}

/**
 * A suspend delegate: it builds AcceptSocialInvite with these arguments and returns the result of
 * its run, so it must be called from a coroutine.
 */
internal suspend fun acceptCollectionInvite(
    library: LibraryManager,
    socialClient: SocialClient,
    profileId: String,
    notification: SocialNotification,
    context: Context,
    socialBanner: MutableState<SocialNotification?>,
) = AcceptSocialInvite(library, socialClient, profileId, notification, context, socialBanner).run()

/**
 * Like acceptCollectionInvite but builds DeclineSocialInvite, which takes no Context.
 */
internal suspend fun rejectCollectionInvite(
    library: LibraryManager,
    socialClient: SocialClient,
    profileId: String,
    notification: SocialNotification,
    socialBanner: MutableState<SocialNotification?>,
) = DeclineSocialInvite(library, socialClient, profileId, notification, socialBanner).run()

/** A title's poster with its name; a heart marks a favourite and a tick a watched title. */
@Composable
internal fun PosterCard(
    item: StremioMetaItem,
    library: LibraryManager,
    libraryState: LibraryState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A favourite must match both id and type, so an entry with the same id but another type is
    // not counted.
    val favorite = libraryState.favorites.any { it.id == item.id && it.type == item.type }
    // Watched state is looked up by a key of type and id, for example movie:tt1, the same key the
    // collection filter below checks in itemKeys.
    val watched = "${item.type}:${item.id}" in libraryState.watchedTokens
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Box and image share the 2:3 ratio inside the clipped rounded corners; the Panel
        // background shows wherever the image does not draw.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)).background(Panel)) {
            AsyncImage(model = item.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f))
            PosterLeadingBadges(
                showSaved = favorite,
                collections = libraryState.collections.filter { "${item.type}:${item.id}" in it.itemKeys },
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
            )
            if (watched) {
                Icon(Icons.Default.CheckCircle, contentDescription = "Watched", tint = Accent, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        // The year line is drawn only when year is non-null, so cards without a year are one line
        // shorter.
        item.year?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Draws exactly what PosterCard draws; only the parameter order differs, with onClick last so
 * callers can pass it as a trailing lambda.
 */
@Composable
internal fun RebuiltPosterCard(
    item: StremioMetaItem,
    libraryManager: LibraryManager,
    libraryState: LibraryState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = PosterCard(item, libraryManager, libraryState, onClick, modifier)

/** Marks a favourite on a poster. */
@Composable
internal fun SavedBadge() {
    // The heart sits on an Accent-coloured rounded surface with 4 dp of padding around an 18 dp
    // white icon.
    Surface(shape = RoundedCornerShape(8.dp), color = Accent) {
        Icon(Icons.Default.Favorite, contentDescription = "Favourite", modifier = Modifier.padding(4.dp).size(18.dp), tint = Color.White)
    }
}
