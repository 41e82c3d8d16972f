/*
 * Captures nineteen values, among them the AI recommendation client, catalog matcher, assistant
 * store and chat state, and when a lazy list calls it with its LazyListScope forwards them all,
 * followed by that scope, to the lowercase top-level function streamForgeTvScreenLambda4, not to
 * the class of similar name.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope

/**
 * busy is a non-null MutableState<Boolean> while draft and sending are nullable holders, so
 * callers may pass null for the chat-input states but must always supply busy.
 */
class StreamForgeTvScreenLambda37(val isLoading: Boolean,
    val catalog: List<StremioMetaItem>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val prompt: String?,
    val suggestions: List<Suggestion>,
    val messages: MutableState<List<ChatMessage>>,
    val draft: MutableState<String>?,
    val sending: MutableState<Boolean>?,
    val libraryState: LibraryState,
    val aiEnabled: androidx.compose.runtime.State<Boolean>,
    val excluded: Set<String>,
    val lastError: MutableState<String?>,
    val store: AiAssistantStore?,
    val client: AiRecommendationClient?,
    val matcher: AiCatalogMatcher?,
    val onDismiss: () -> Unit,
    val libraryManager: LibraryManager?,
    val onAdd: (AiImportedRecommendation) -> Unit?) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // busy and sending both hold a Boolean and sit in different slots; passing one in place of
        // the other would compile, so the order must match the callee's parameter list by hand.
        streamForgeTvScreenLambda4(isLoading, catalog, scope, busy, prompt, suggestions, messages, draft, sending, libraryState, aiEnabled, excluded, lastError, store, client, matcher, onDismiss, libraryManager, onAdd, p1)
    }


}
