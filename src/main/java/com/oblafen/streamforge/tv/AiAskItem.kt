/*
 * Renders an "Ask AI" block with a single-line prompt field and a button that sends the prompt,
 * the library state and at most 200 catalog items to the recommendation client. It then maps the
 * returned picks back onto catalog entries. The prompt text, the busy flag and the resulting items
 * all live in MutableState owned by the caller, which must keep them across recompositions and
 * display answerItemsState itself.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits its text, spacers and row straight into the caller's item scope with no container of its
 * own.
 */
@Composable
internal fun LazyItemScope.AiAskItem(
    scope: CoroutineScope,
    libraryState: LibraryState,
    catalog: List<StremioMetaItem>,
    promptState: MutableState<String>,
    client: AiRecommendationClient,
    matcher: AiCatalogMatcher,
    askingState: MutableState<Boolean>,
    answerItemsState: MutableState<List<StremioMetaItem>>
) {
    Text("Ask AI", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(8.dp))
    Text("Answers may not be accurate. Treat them as a starting point, not a fact sheet.", color = TvMuted, fontSize = 16.sp)

    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = promptState.value,
                onValueChange = { promptState.value = it },
            modifier = Modifier
                .width(650.dp)
                .background(TvPanel, RoundedCornerShape(12.dp))
                .border(2.dp, Color(0xFF3A4558), RoundedCornerShape(12.dp))
                .padding(14.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
            singleLine = true,
            decorationBox = { inner ->
                if (promptState.value.isBlank()) Text("What do you want to watch?", color = TvMuted, fontSize = 20.sp)
                inner()
            }
        )
        // Enabled only when the prompt has non-whitespace text and no request is running, so a
        // prompt of just spaces keeps the button disabled.
        Button(
            onClick = {
                scope.launch {
                    // Set before the suspending call so the button disables itself and reads
                    // "Thinking…" while waiting.
                    askingState.value = true
                    // Reads the prompt once, so edits made during the request do not change what
                    // is sent.
                    val prompt = promptState.value
                    val result = client.recommend(
                        libraryState,
                        prompt,
                        "any",
                        catalog.take(200),
                    )
                    // On error, earlier answers are cleared rather than left on screen, and the
                    // busy flag is reset before leaving.
                    if (result.error != null) {
                        answerItemsState.value = emptyList()
                        askingState.value = false
                        return@launch
                    }
                    // Only the movie and series lists are filled; everything else keeps its default.
                    val browserState = StremioBrowserState(
                        homeMovies = catalog.filter { it.type == "movie" },
                        homeSeries = catalog.filter { it.type == "series" },
                    )
                    // match yields pairs whose second element is the catalog item. Two picks that
                    // both resolve to movie:tt1 collapse into one entry, and the list is then
                    // capped at 24.
                    val resolved = matcher.match(
                        browserState,
                        result.picks,
                        "any",
                    ).map { it.second }
                        .distinctBy { it.type + ":" + it.id }
                        .take(24)
                    // Answers are published before the busy flag is cleared, so the button comes
                    // back only once the results are in.
                    answerItemsState.value = resolved
                    askingState.value = false
                }
            },
            enabled = promptState.value.isNotBlank() && !askingState.value,
            colors = tvButtonColors(),
        ) { Text(if (askingState.value) "Thinking…" else "Ask") }
    }

}
