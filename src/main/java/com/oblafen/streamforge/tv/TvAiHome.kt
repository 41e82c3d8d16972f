package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Ask AI: a prompt and Ask (AiAskItem) send the request with the titles the screen can play (capableItems) to
 * the AI service; the matched titles, up to 24, show in a row under it and open their details. items and
 * loading are where the answers and the asking flag start.
 */
@Composable
fun TvAiHome(
    items: List<StremioMetaItem>,
    loading: Boolean,
    libraryManager: LibraryManager,
    library: LibraryState,
    capableItems: List<StremioMetaItem>,
    onSelect: (StremioMetaItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val client = remember { AiRecommendationClient() }
    val matcher = remember { AiCatalogMatcher() }
    val prompt = remember { mutableStateOf("") }
    val asking = remember(loading) { mutableStateOf(loading) }
    val answers = remember(items) { mutableStateOf(items) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(36.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { AiAskItem(scope, library, capableItems, prompt, client, matcher, asking, answers) }
        if (answers.value.isNotEmpty()) {
            item {
                val card = TvMetaRowItemContent(answers.value, libraryManager, library, onSelect)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) { items(answers.value.size) { index -> card(this, index) } }
            }
        }
    }
}
