/*
 * Runs the Ask AI screen: while a title's details are selected, DetailsPage is drawn instead;
 * otherwise a list shows the question field, the type chips, the input row, any error, the saved
 * answer and the matched title cards. The answer and its matches are held per profile: both states
 * are keyed on profileId, and an effect reloads the last session from AiAssistantStore when the
 * profile changes. submitQuestion sends the request in a coroutine and either sets the error or
 * saves the new session and matches the picks against the loaded catalogue. AiAnswerTitleCard
 * draws each match.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Ask AI page: a question (about a title when one was handed over) goes to the AI service; its
 * answer and the matched titles stay until cleared, and a match opens its details here.
 */
@Composable
internal fun AskAiPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    library: LibraryManager,
    libraryState: LibraryState,
    listState: LazyListState,
    subject: SavedTitle?,
    onSubjectDone: () -> Unit,
    onOpenRecommendation: (StremioStream) -> Unit,
) {
    // The details view replaces the whole page and nothing below runs, so the Ask AI state is not
    // set up while details are shown.
    if (state.selectedDetails != null) {
        DetailsPage(modifier, state, stremio, library, libraryState, onOpenRecommendation)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val aiClient = remember { AiRecommendationClient() }
    val matcher = remember { AiCatalogMatcher() }
    val store = remember(context) { AiAssistantStore(context) }
    // A missing active profile becomes a non-null key for the store and the keyed states.
    val profileId = libraryState.activeProfileId.orEmpty()
    val questionState = remember { mutableStateOf("") }
    // The chips write "any", "movie" or "series" here; "any" is the starting choice.
    val selectedTypeState = remember { mutableStateOf("any") }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Keyed on profile, so switching profiles drops the old answer before the load effect fills in
    // the new one.
    val sessionState = remember(profileId) { mutableStateOf<AiAssistantSession?>(null) }
    val matchesState = remember(profileId) { mutableStateOf<List<Pair<AiPick, StremioMetaItem>>>(emptyList()) }
    // Not keyed on profile, so a handed-over subject stays after a profile switch.
    val subjectState = remember { mutableStateOf<SavedTitle?>(null) }
    // Merges the four loaded lists and drops repeats by mediaKey, keeping the first; a title in
    // both homeMovies and searchResults is sent once.
    val aiCatalogContext = (state.homeMovies + state.homeSeries + state.catalogItems + state.searchResults).distinctBy { it.mediaKey() }

    // The last answer comes back with the page.
    LaunchedEffect(profileId) {
        // When nothing is saved, the session stays null and no matches are shown.
        val saved = store.load(profileId) ?: return@LaunchedEffect
        sessionState.value = saved
        // Saved picks are matched against the catalogue loaded now, so a saved pick whose title is
        // not loaded may not match.
        matchesState.value = matcher.match(state, saved.picks, saved.selectedType)
    }
    // A title handed over from elsewhere becomes the question's subject.
    LaunchedEffect(subject) {
        // The effect reruns when the caller clears the subject, and returns here on null.
        val title = subject ?: return@LaunchedEffect
        subjectState.value = title
        questionState.value = "Titles like ${title.name}"
        // Only "movie" and "series" change the chip; any other type leaves the current choice.
        if (title.type == "movie" || title.type == "series") selectedTypeState.value = title.type
        // Tells the caller the subject has been taken; the copy kept in subjectState is what
        // submitQuestion uses.
        onSubjectDone()
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Ask AI", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
        }
        item {
            OutlinedTextField(
                value = questionState.value,
                onValueChange = { questionState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("What would you like to watch?") },
                minLines = 2,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("any" to "Anything", "movie" to "Movies", "series" to "Series").forEach { (type, label) ->
                    FilterChip(selected = selectedTypeState.value == type, onClick = { selectedTypeState.value = type }, label = { Text(label) })
                }
            }
        }
        item {
            AskAiInputRow(
                questionState, keyboard, focusManager, scope, libraryState, selectedTypeState, aiCatalogContext, subjectState.value,
                sessionState, store, profileId, matchesState, state, loadingState, errorState, aiClient, matcher,
            )
        }
        errorState.value?.let { message -> item { AskAiErrorItem(message) } }
        sessionState.value?.let { session ->
            item { AskAiItemContent(session, store, profileId, sessionState, matchesState, errorState)(this) }
        }
        val matches = matchesState.value
        // Keyed by mediaKey, so each card's item state follows its title when the matches change.
        items(count = matches.size, key = { index -> matches[index].second.mediaKey() }) { index ->
            AskAiMatchItem(matches, library, libraryState, stremio)(this, index)
        }
    }
}

/**
 * Sends the question, about the subject if there is one, with the profile's taste and the loaded
 * catalogue; the answer and its matched titles replace the last session and are kept for the profile.
 */
internal fun submitQuestion(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    questionState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    aiClient: AiRecommendationClient,
    libraryState: LibraryState,
    aiCatalogContext: List<StremioMetaItem>,
    subject: SavedTitle?,
    store: AiAssistantStore,
    profileId: String,
    matcher: AiCatalogMatcher,
    state: StremioBrowserState,
    selectedTypeState: MutableState<String>,
    sessionState: MutableState<AiAssistantSession?>,
    matchesState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
) {
    val question = questionState.value.trim()
    // A blank question or a request already marked as loading is ignored.
    if (question.isBlank() || loadingState.value) return
    keyboard?.hide()
    focusManager.clearFocus()
    // Read before the coroutine starts, so changing the chip during a request does not affect it;
    // the same value is stored in the session.
    val selectedType = selectedTypeState.value
    // The subject is added only to the request; for example "Something darker" about "Alien" from
    // 1979 gives "Something darker (about Alien, 1979)", and with no year "Something darker (about
    // Alien)".
    val request = subject?.let { "$question (about ${it.name}${it.year?.let { year -> ", $year" }.orEmpty()})" } ?: question
    scope.launch {
        loadingState.value = true
        errorState.value = null
        val result = aiClient.recommend(libraryState, request, selectedType, aiCatalogContext)
        // On error, the previous session and matches stay on screen.
        if (result.error != null) {
            errorState.value = result.error
            loadingState.value = false
            return@launch
        }
        // The session keeps the trimmed question without the subject suffix, plus the time of the
        // answer.
        val session = AiAssistantSession(question, result.answer, result.intent, selectedType, result.picks, System.currentTimeMillis())
        // Saved before the on-screen state changes, so reopening the page brings back this answer.
        store.save(profileId, session)
        matchesState.value = matcher.match(state, result.picks, selectedType)
        // Matches are set before the session, and loading ends last.
        sessionState.value = session
        loadingState.value = false
    }
}

/** A matched title under the answer: poster, name and the AI's reason; a tap opens it. */
@Composable
internal fun AiAnswerTitleCard(
    pick: AiPick,
    item: StremioMetaItem,
    library: LibraryManager,
    libraryState: LibraryState,
    onOpen: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.width(64.dp).height(96.dp).clip(RoundedCornerShape(8.dp)).background(Bg)) {
                // The poster is cropped to fill the 64×96 box; the Bg backdrop shows while it
                // loads or when there is no poster.
                AsyncImage(model = item.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Any type other than "series" is labelled Movie; for example, year "2010" and
                // type "series" give "2010 · Series", and no year gives "Movie".
                Text(listOfNotNull(item.year, if (item.type == "series") "Series" else "Movie").joinToString(" · "), color = Accent, style = MaterialTheme.typography.labelLarge)
                // The reason row is left out when the AI gave no reason.
                if (pick.reason.isNotBlank()) {
                    Text(pick.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
