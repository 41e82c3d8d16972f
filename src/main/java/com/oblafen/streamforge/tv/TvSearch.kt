/*
 * Builds the search screen as a five-column grid whose first full-width row is the header,
 * followed by an optional "no results" notice and then one cell per result. The text being typed
 * lives in a local state seeded from the client's search query, while the results, the loading
 * flag and the last searched query come from the client's collected state. Voice search uses two
 * launchers: a granted microphone permission calls tvSearchStartVoiceSearch, which is handed the
 * speech launcher, and a recognised phrase then fills the query and starts the search. Failures
 * from either launcher go into voiceError, which the header shows.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Search: the header (TvSearchHeader: text, Search, voice search through the device's speech recogniser) over a
 * grid of the add-ons' results; a search that finds nothing says so. A spoken phrase is searched at once.
 */
@Composable
fun TvSearch(
    stremio: StremioClient,
    libraryManager: LibraryManager,
    library: LibraryState,
    onSelect: (StremioMetaItem) -> Unit,
) {
    val context = LocalContext.current
    val state = stremio.state.collectAsState()
    // Seeded once from the state's query and remembered without a key, so later state changes
    // never overwrite what the user is typing.
    val query = remember { mutableStateOf(state.value.searchQuery) }
    val voiceError = remember { mutableStateOf<String?>(null) }
    val searchFocus = remember { FocusRequester() }
    // The text field takes the focus when Search opens, so the remote types there first.
    LaunchedEffect(Unit) { runCatching { requestFirstActionFocus(searchFocus) } }
    // Takes the first recognised alternative, trimmed; for example [" dune ", "june"] gives
    // "dune".
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim()
        // A cancelled recogniser and an OK result with no usable text both lead to the same retry
        // message.
        if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrEmpty()) {
            query.value = spoken
            stremio.search(spoken)
        } else {
            voiceError.value = "Voice search didn't catch that. Try again."
        }
    }
    // lateinit is needed because the permission callback passes this launcher on to
    // tvSearchStartVoiceSearch; the callback only runs after the assignment below has finished.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) tvSearchStartVoiceSearch(context, permissionLauncher, voiceError, speechLauncher)
        else voiceError.value = "Allow the microphone to search by voice."
    }
    val results = state.value.searchResults
    // Builds the per-cell content once for this composition; each result cell below calls it with
    // its index.
    val content = TvSearchItemContent(results, library, libraryManager, onSelect)
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(36.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            TvSearchHeader(
                query = query.value,
                isLoading = state.value.isLoading,
                voiceError = voiceError.value,
                searchFocus = searchFocus,
                stremio = stremio,
                context = context,
                speechLauncher = speechLauncher,
                permissionLauncher = permissionLauncher,
                onQueryChange = { query.value = it },
                onVoiceError = { voiceError.value = it },
            )
        }
        // Uses the state's searchQuery, not the field's text, so text that has been typed but not
        // searched yet never shows the empty notice, and neither does a search that is still
        // loading.
        if (state.value.searchQuery.isNotBlank() && results.isEmpty() && !state.value.isLoading) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyTvState("No results for \"${state.value.searchQuery}\"", "Try another title, or check that your plugins are installed.")
            }
        }
        // Result cells come after the header and the optional notice, so index 0 is the first
        // result.
        items(results.size) { index -> content(this, index) }
    }
}
