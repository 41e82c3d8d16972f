/*
 * Builds the TV For You page and the run that fills it with AI picks. A LaunchedEffect hands the
 * page state to TvForYouGenerateJob once catalogs are loaded and no picks are shown. The Refresh
 * button in the message row calls refreshRecommendations, which runs TvForYouGenerate with append
 * = false. TvForYouGenerate uses the busy flag to turn away a second run, takes the saved
 * home-slot session or asks the AI client, and matches the picks to the browser's catalogs. It
 * then drops dismissed titles, updates the list and the served keys, and saves any newly fetched
 * session. Every holder except loading is remembered per profile id, so a profile switch starts
 * with no picks, no served keys and no error.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.ai.AiRecommendationResult
import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/** The titles of the shown picks that were recommended to a friend. */
internal data class AiRecommendationsResult(val recommendedIds: Set<String> = emptySet())

/**
 * For You: AI picks from the profile's taste signals (saved, liked, watched, rated), matched to the loaded
 * catalogs; each opens its details, can be dismissed or recommended to a friend, and Refresh asks again. The
 * picks of a profile are kept (AiAssistantStore, home slot) and come back at the next start. Without taste
 * signals the page leads to Discover instead.
 */
@Composable
fun TvForYou(
    stremio: StremioClient,
    libraryManager: LibraryManager,
    library: LibraryState,
    onSelect: (StremioMetaItem) -> Unit,
    onOpenDiscover: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val browser = stremio.state.collectAsState()
    val aiClient = remember { AiRecommendationClient() }
    val matcher = remember { AiCatalogMatcher() }
    val store = remember(context) { AiAssistantStore(context) }
    /**
     * A null active profile becomes an empty id, so the per-profile remembers and the store
     * lookups share one key when no profile is active.
     */
    val profileId = library.activeProfileId.orEmpty()
    /**
     * Any one non-empty list counts as a signal. With all four empty, the page shows the Discover
     * prompt and TvForYouGenerate returns without doing anything.
     */
    val hasTasteSignals = library.favorites.isNotEmpty() || library.liked.isNotEmpty() || library.history.isNotEmpty() || library.ratings.isNotEmpty()
    /**
     * Rebuilt on every recomposition, keeping the first item per DiscoverFeed.mediaKey. A title in
     * both the home rows and the catalog is therefore sent to the AI client once.
     */
    val catalogContext = (browser.value.homeMovies + browser.value.homeSeries + browser.value.catalogItems).distinctBy { DiscoverFeed.mediaKey(it) }
    /**
     * Dismissed titles as "type:id" strings. TvForYouGenerate drops any matched item whose
     * DiscoverFeed.mediaKey is in this set.
     */
    val excludedKeys = library.dismissedRecommendations.map { "${it.type}:${it.id}" }.toSet()
    /**
     * Not keyed by profile, so a run still in progress keeps the flag set across a profile switch.
     */
    val loading = remember { mutableStateOf(false) }
    val recommendations = remember(profileId) { mutableStateOf(emptyList<Pair<AiPick, StremioMetaItem>>()) }
    val servedKeys = remember(profileId) { mutableStateOf(emptySet<String>()) }
    val error = remember(profileId) { mutableStateOf("") }
    /**
     * Starts as an empty session with no picks. TvForYouGenerate overwrites it each time a result
     * yields matches or an empty list without an error.
     */
    val persistedSession = remember(profileId) { mutableStateOf(AiAssistantSession("", "", "question", "any", emptyList(), 0L)) }
    /**
     * Nullable, but read through orEmpty below, so a null holder simply shows no "Recommended to a
     * friend" labels.
     */
    val recommended = remember(profileId) { mutableStateOf<AiRecommendationsResult?>(AiRecommendationsResult()) }
    /**
     * Keyed on whether the catalogs are empty, not on their contents. The effect reruns when
     * catalogs first arrive, not each time a catalog list changes.
     */
    LaunchedEffect(profileId, hasTasteSignals, catalogContext.isEmpty()) {
        // Skips when picks are already on screen, so recomposition does not replace them, and when
        // there is nothing to match picks against.
        if (recommendations.value.isNotEmpty() || catalogContext.isEmpty()) return@LaunchedEffect
        TvForYouGenerateJob(this, profileId, hasTasteSignals, catalogContext, aiClient, library, matcher, store, loading, recommendations, servedKeys, error, browser, excludedKeys, persistedSession)
    }
    /**
     * One read of the list, used for the branch below and for the rows, so both see the same
     * picks.
     */
    val picks = recommendations.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(36.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Always the first item, whatever state the page is in.
        item { TvForYouItem(scope, loading, profileId, hasTasteSignals, catalogContext, recommendations, servedKeys, error, library, browser, excludedKeys, persistedSession, store, aiClient, matcher)(this) }
        when {
            !hasTasteSignals -> item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    EmptyTvState("Build your recommendations", "Save, like or watch a few titles in Discover, and For You picks from them.")
                    Button(onClick = onOpenDiscover, colors = tvButtonColors) { Text("Open Discover") }
                }
            }
            error.value.isNotBlank() -> item {
                TvForYouMessageItem(error.value, scope, loading, profileId, hasTasteSignals, catalogContext, recommendations, servedKeys, error, library, browser, excludedKeys, persistedSession, store, aiClient, matcher)
            }
            loading.value && picks.isEmpty() -> item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White)
                    Text("Finding picks for you…", color = TvMuted, fontSize = 16.sp)
                }
            }
        }
        // Built once per list composition, then called for each row with that row's item scope and
        // index.
        val card = TvForYouRecommendationItem(picks, libraryManager, library, onSelect, recommended)
        // Pick rows follow the message rows, so picks from an earlier run stay visible under an
        // error.
        items(picks.size) { index ->
            val item = picks[index].second
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                card(this@items, index)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // remember(item) keeps one click handler per title across recompositions.
                    OutlinedButton(onClick = remember(item) { TvForYouDismissAction(libraryManager, item, recommendations) }) { Text("Not interested", color = Color.White) }
                    if (item.id in recommended.value?.recommendedIds.orEmpty()) Text("Recommended to a friend", color = TvMuted, fontSize = 14.sp)
                }
            }
        }
    }
}

/** Refresh: new picks in place of the shown ones (those not shown before first). */
internal suspend fun refreshRecommendations(
    profileId: String,
    hasTasteSignals: Boolean,
    catalogContext: List<StremioMetaItem>,
    aiClient: AiRecommendationClient,
    libraryState: LibraryState,
    catalog: AiCatalogMatcher,
    store: AiAssistantStore,
    aiLoadingState: MutableState<Boolean>,
    aiRecommendationsState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    servedRecommendationKeysState: MutableState<Set<String>>,
    aiErrorState: MutableState<String>,
    browserState: State<StremioBrowserState>,
    excludedKeys: Set<String>,
    assistantSessionDataState: MutableState<AiAssistantSession>,
) = TvForYouGenerate(
    profileId = profileId,
    hasTasteSignals = hasTasteSignals,
    catalogContext = catalogContext,
    client = aiClient,
    library = libraryState,
    matches = catalog,
    startupStore = store,
    busy = aiLoadingState,
    loaded = aiRecommendationsState,
    servedKeys = servedRecommendationKeysState,
    genError = aiErrorState,
    catalogs = browserState,
    excluded = excludedKeys,
    sessionState = assistantSessionDataState,
    append = false,
)

/**
 * One For You run. Picks come only from taste signals. The appending run (at start) takes the profile's saved
 * session when there is one and asks the AI service otherwise; a refresh always asks it. The picks are matched
 * to the catalogs, dismissed titles left out, and the session saved for the next start; a failure or no match is
 * left in genError.
 */
internal suspend fun TvForYouGenerate(
    profileId: String,
    hasTasteSignals: Boolean,
    catalogContext: List<StremioMetaItem>,
    client: AiRecommendationClient,
    library: LibraryState,
    matches: AiCatalogMatcher,
    startupStore: AiAssistantStore,
    busy: MutableState<Boolean>,
    loaded: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    servedKeys: MutableState<Set<String>>,
    genError: MutableState<String>,
    catalogs: State<StremioBrowserState>,
    excluded: Set<String>,
    sessionState: MutableState<AiAssistantSession>,
    append: Boolean,
) {
    // A second call while busy is true returns at once, as does a call without taste signals;
    // neither touches any state.
    if (!hasTasteSignals || busy.value) return
    busy.value = true
    // Clears the previous message before the run, so a stale error is not left next to new picks.
    genError.value = ""
    try {
        // Only the appending start-up run reads the stored session; a refresh always goes to the
        // client.
        val saved = if (append) startupStore.load(profileId, AiAssistantStore.SLOT_HOME) else null
        // A stored session is turned back into a result. Otherwise the client is asked with an
        // empty question and the "any" filter over catalogContext.
        val result = saved?.let { AiRecommendationResult(it.answer, it.intent, it.picks) }
            ?: client.recommend(library, "", "any", catalogContext)
        // On an error the message is stored and the run ends here; the finally block still clears
        // busy, and the shown picks are left unchanged.
        result.error?.let { message ->
            genError.value = message
            return
        }
        // Matching uses the browser's current state, not catalogContext. sortedBy on a Boolean
        // puts not-yet-served titles first and keeps match order inside each group: A (served), B
        // (new), C (served) becomes B, A, C.
        val matched = matches.match(catalogs.value, result.picks, "any")
            .filter { (_, item) -> DiscoverFeed.mediaKey(item) !in excluded }
            .sortedBy { (_, item) -> DiscoverFeed.mediaKey(item) in servedKeys.value }
        // Appending keeps the shown picks first and distinctBy drops later copies; a refresh
        // replaces the list. Example: shown [A, B] with matched [B, C] gives [A, B, C] when
        // appending and [B, C] on refresh.
        loaded.value = ((if (append) loaded.value else emptyList()) + matched).distinctBy { DiscoverFeed.mediaKey(it.second) }
        // Served keys only grow for the profile, so a title shown once sorts behind new ones in
        // every later run.
        servedKeys.value = servedKeys.value + matched.map { DiscoverFeed.mediaKey(it.second) }
        // The also call binds to the new session only, so just a freshly fetched result is saved;
        // a session loaded from the store is reused without saving it again.
        sessionState.value = saved ?: AiAssistantSession("", result.answer, result.intent, "any", result.picks, System.currentTimeMillis())
            .also { startupStore.save(profileId, it, AiAssistantStore.SLOT_HOME) }
        // An empty list, even after a successful call (for example when every match was
        // dismissed), shows the service's answer, or the fallback text when the answer is blank.
        if (loaded.value.isEmpty()) genError.value = result.answer.ifBlank { "No picks matched your catalogs yet." }
    } finally {
        // Runs on every exit, including the error return, exceptions and cancellation, so Refresh
        // is enabled again.
        busy.value = false
    }
}
