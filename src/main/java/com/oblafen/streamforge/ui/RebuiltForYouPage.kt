/*
 * Builds the For You page. It shows AI recommendations based on the active profile's taste
 * signals, restored from the saved home session when possible and otherwise requested again. The
 * page also shows a card that sends profiles without signals to Discover, plus a coming-soon row.
 * The state holders are keyed on the profile ID, so switching profile starts empty. The startup
 * effect first tries the saved session and only asks for new picks when that yields nothing.
 * rebuiltForYouPageGenerate makes each request: it records which titles have been served, so a
 * refresh prefers new ones, and it saves each successful session. Each recommendation card calls
 * its two callbacks when tapped or swiped far enough.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The For You page: AI picks from the profile's taste signals (restored from the last session, else
 * asked for), the card that sends a profile without signals to Discover, and the coming-soon row.
 */
@Composable
internal fun RebuiltForYouPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    library: LibraryManager,
    libraryState: LibraryState,
    openDiscover: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val aiClient = remember { AiRecommendationClient() }
    val matcher = remember { AiCatalogMatcher() }
    val store = remember(context) { AiAssistantStore(context) }
    // With no active profile, the ID is an empty string, and the loads and saves use that.
    val profileId = libraryState.activeProfileId.orEmpty()
    // Any one of these five collections being non-empty is enough to ask for picks.
    val hasTasteSignals = libraryState.favorites.isNotEmpty() || libraryState.liked.isNotEmpty() ||
        libraryState.history.isNotEmpty() || libraryState.ratings.isNotEmpty() || libraryState.watchedTokens.isNotEmpty()
    // The AI gets a catalogue context from every list loaded so far. distinctBy keeps the first
    // copy of each title.
    val catalogContext = (state.homeMovies + state.homeSeries + state.catalogItems + state.searchResults).distinctBy { it.mediaKey() }
    // Dismissed recommendations are turned into "type:id" strings and checked against each match's
    // mediaKey.
    val excludedKeys = libraryState.dismissedRecommendations.map { "${it.type}:${it.id}" }.toSet()
    // These holders are keyed on the profile ID, so another profile starts with no picks, no
    // served titles and no error.
    val loading = remember(profileId) { mutableStateOf(false) }
    val recommendations = remember(profileId) { mutableStateOf<List<Pair<AiPick, StremioMetaItem>>>(emptyList()) }
    val servedKeys = remember(profileId) { mutableStateOf<Set<String>>(emptySet()) }
    val error = remember(profileId) { mutableStateOf<String?>(null) }
    val persistedSession = remember(profileId) { mutableStateOf(AiAssistantSession("", "", "recommendation", "any", emptyList(), 0L)) }
    // The refresh token is not keyed on the profile, so its count carries over when the profile
    // changes.
    val refreshToken = remember { mutableIntStateOf(0) }

    // Nothing is requested when there are no signals, or when picks are already present for this
    // profile.
    LaunchedEffect(profileId, hasTasteSignals) {
        if (!hasTasteSignals || recommendations.value.isNotEmpty()) return@LaunchedEffect
        // The saved picks are matched against the current browser state, so saved picks with no
        // loaded title do not appear.
        val saved = store.load(profileId, AiAssistantStore.SLOT_HOME)
        if (saved != null) {
            persistedSession.value = saved
            recommendations.value = matcher.match(state, saved.picks, saved.selectedType)
                .filterNot { it.second.mediaKey() in excludedKeys }
            // Restored titles count as served, so the next refresh prefers other titles.
            servedKeys.value = recommendations.value.map { it.second.mediaKey() }.toSet()
        }
        // A fresh request runs only when restoring gave nothing, either because no session was
        // saved or because none of its picks matched.
        if (recommendations.value.isEmpty()) {
            GenerateRecommendationsJob(
                profileId, hasTasteSignals, catalogContext, aiClient, libraryState, matcher, state, store, loading,
                recommendations, servedKeys, error, excludedKeys, persistedSession, refreshToken,
            ).invoke(this)
        }
    }

    // Items appear in this order: the header card, the Discover prompt, coming soon, the error
    // card, the spinner, and then the picks.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            RebuiltForYouItem(
                scope, loading, profileId, hasTasteSignals, catalogContext, recommendations, servedKeys, error,
                libraryState, state, excludedKeys, persistedSession, store, refreshToken, aiClient, matcher,
            )(this)
        }
        if (!hasTasteSignals) {
            item { OpenDiscoverCard(openDiscover)(this) }
        }
        item {
            ComingSoonItem(libraryState, catalogContext, recommendations.value.map { it.second }, stremio, library, refreshToken, loading, recommendations)(this)
        }
        error.value?.let { message ->
            item {
                with(
                    ForYouCardItem(
                        message, scope, loading, profileId, hasTasteSignals, catalogContext, recommendations, servedKeys, error,
                        libraryState, state, excludedKeys, persistedSession, store, refreshToken, aiClient, matcher,
                    )
                ) { Content() }
            }
        }
        // The spinner appears only while loading with no picks yet. A refresh keeps the old picks
        // visible instead.
        if (loading.value && recommendations.value.isEmpty()) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp))
                    Text("Finding picks for you…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        val picks = recommendations.value
        // Picks are keyed by mediaKey, which must be unique among them.
        items(count = picks.size, key = { index -> picks[index].second.mediaKey() }) { index ->
            RebuiltForYouItemContent(picks, library, libraryState, stremio, recommendations)(this, index)
        }
    }
}

/**
 * Asks the AI service for picks from the profile's taste signals and the loaded catalogue, matches
 * them to catalogue titles and keeps the session for the next start. Titles already served are left
 * out while others remain, so a refresh brings new ones. forceRefresh runs even while a run is
 * marked as loading.
 */
internal suspend fun rebuiltForYouPageGenerate(
    profileId: String,
    hasTasteSignals: Boolean,
    catalogContext: List<StremioMetaItem>,
    aiClient: AiRecommendationClient,
    libraryState: LibraryState,
    matcher: AiCatalogMatcher,
    browserState: StremioBrowserState,
    store: AiAssistantStore,
    loadingState: MutableState<Boolean>,
    recommendationsState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    servedKeysState: MutableState<Set<String>>,
    errorState: MutableState<String?>,
    excludedKeys: Set<String>,
    persistedSessionState: MutableState<AiAssistantSession>,
    refreshTokenState: MutableIntState,
    forceRefresh: Boolean = false,
) {
    // The function returns at once when there are no signals, or when a run is already loading and
    // forceRefresh is false.
    if (!hasTasteSignals || (loadingState.value && !forceRefresh)) return
    loadingState.value = true
    errorState.value = null
    // An empty query asks for picks based on taste alone, with the type "any".
    val result = aiClient.recommend(libraryState, "", "any", catalogContext)
    // On an error, the previous picks stay on screen and the loading flag is cleared.
    if (result.error != null) {
        errorState.value = result.error
        loadingState.value = false
        return
    }
    // Matches the user has dismissed are removed before anything else.
    val matched = matcher.match(browserState, result.picks, "any").filterNot { it.second.mediaKey() in excludedKeys }
    // The function prefers titles not yet served, and falls back to every match when all have been
    // served. For example, matches A, B, C with A and B served give [C]; with all three served, it
    // gives [A, B, C].
    val fresh = matched.filterNot { it.second.mediaKey() in servedKeysState.value }.ifEmpty { matched }
    // When nothing matches, the AI's answer text is shown as the error, or the fallback message if
    // that answer is blank.
    if (fresh.isEmpty()) {
        errorState.value = result.answer.ifBlank { "No picks right now. Rate or save a few more titles." }
    } else {
        // Only the picks shown are saved, with the current time, in the home slot. That saved
        // session is what the startup effect restores.
        val session = AiAssistantSession("", result.answer, result.intent, "any", fresh.map { it.first }, System.currentTimeMillis())
        store.save(profileId, session, AiAssistantStore.SLOT_HOME)
        persistedSessionState.value = session
        recommendationsState.value = fresh
        // Served keys build up across refreshes and only reset when the profile changes.
        servedKeysState.value = servedKeysState.value + fresh.map { it.second.mediaKey() }
        // The token goes up only when new picks were stored.
        refreshTokenState.intValue++
    }
    loadingState.value = false
}

/** One AI pick: poster, title, why it was picked; open it, or swipe it away or say not interested. */
@Composable
internal fun RebuiltRecommendationCard(
    pick: AiPick,
    item: StremioMetaItem,
    library: LibraryManager,
    libraryState: LibraryState,
    fetchRecommendations: () -> Unit,
    addToLibrary: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The offset is keyed on the item ID, so a card that shows another title starts unshifted.
    val offsetX = remember(item.id) { mutableFloatStateOf(0f) }
    // Each horizontal drag delta, in pixels, is added to the offset.
    val drag = rememberDraggableState { delta -> offsetX.floatValue += delta }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
            .draggable(drag, Orientation.Horizontal, onDragStopped = {
                if (abs(offsetX.floatValue) > 280f) addToLibrary()
                else scope.launch { RebuiltRecommendationCardOffsetAnimation(offsetX).animate() }
            })
            .clickable(onClick = fetchRecommendations),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = RebuiltPanel),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.width(86.dp).height(128.dp).clip(RoundedCornerShape(10.dp)).background(Panel)) {
                AsyncImage(model = item.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.name, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(item.year, if (item.type == "series") "Series" else "Movie", "${pick.confidence}% match").joinToString(" · "),
                    color = RebuiltAccent,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The reason text is capped at four lines.
                Text(pick.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = fetchRecommendations) { Text("Open") }
                    // The "Not interested" button calls the same callback as a long swipe.
                    TextButton(onClick = addToLibrary) { Text("Not interested") }
                }
            }
        }
    }
}

/** The page's fixed composable blocks. */
internal object RebuiltHomeDiscoverComposables {
    /**
     * The label lambda is kept as a value so callers can pass it as a button's content slot.
     */
    val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }
}
