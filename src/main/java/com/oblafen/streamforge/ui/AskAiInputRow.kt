/*
 * Lays out the question-submit row of the assistant list: a button that passes every state holder,
 * client and matcher it receives straight to submitQuestion, with a short disclaimer beside it.
 * Nothing is stored here. Reading questionState and loadingState during composition makes the
 * button's label and enabled flag update when those values change. Whatever submitQuestion writes
 * to the loading, error, session and match holders reaches the screen through them, not through a
 * return value.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.CoroutineScope

// Ask button plus disclaimer; the button is enabled only for a non-blank question while no request is running.
@Composable
internal fun LazyItemScope.AskAiInputRow(
    questionState: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    libraryState: LibraryState,
    selectedTypeState: MutableState<String>,
    aiCatalogContext: List<StremioMetaItem>,
    subject: SavedTitle?,
    sessionState: MutableState<AiAssistantSession?>,
    store: AiAssistantStore,
    profileId: String,
    matchesState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    state: StremioBrowserState,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    aiClient: AiRecommendationClient,
    matcher: AiCatalogMatcher,
) {
            // The row centres both children vertically and keeps 12 dp between them, so the
            // disclaimer sits beside the button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The click passes the holders rather than their current values, so submitQuestion
                // can read the question and later set loading, error, session and matches from the
                // given scope.
                Button(
                    onClick = {
                        submitQuestion(
                            keyboard = keyboard,
                            focusManager = focusManager,
                            scope = scope,
                            questionState = questionState,
                            loadingState = loadingState,
                            errorState = errorState,
                            aiClient = aiClient,
                            libraryState = libraryState,
                            aiCatalogContext = aiCatalogContext,
                            subject = subject,
                            store = store,
                            profileId = profileId,
                            matcher = matcher,
                            state = state,
                            selectedTypeState = selectedTypeState,
                            sessionState = sessionState,
                            matchesState = matchesState,
                        )
                    },
                    enabled = questionState.value.isNotBlank() && !loadingState.value,
                ) {
                    // The label follows loadingState; while a request runs the button reads
                    // "Thinking…" and is disabled.
                    Text(if (loadingState.value) "Thinking…" else "Ask")
                }
                // weight(1f) gives the disclaimer all the width the button leaves, so the button
                // keeps its natural size and the text wraps in the remaining space.
                Text(
                    text = "Answers may not be accurate.",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
}
