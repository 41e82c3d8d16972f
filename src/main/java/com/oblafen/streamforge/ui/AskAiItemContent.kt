/*
 * Renders the assistant's answer as one lazy-list card: the session's answer text on top and a
 * button that clears the saved assistant data for this profile. The class is itself a composable
 * function taking a LazyItemScope, so an instance can be passed directly as item content. The
 * three MutableState holders belong to the caller, and the button writes to them so that the
 * caller recomposes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.ai.AiAssistantSession
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class AskAiItemContent(
    private val session: AiAssistantSession,
    private val store: AiAssistantStore,
    private val profileId: String,
    private val sessionState: MutableState<AiAssistantSession?>,
    private val matchesState: MutableState<List<Pair<AiPick, StremioMetaItem>>>,
    private val errorState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit {
        Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A blank or whitespace-only answer is replaced by the fixed sentence, so the card
                // never shows empty text.
                Text(
                    text = session.answer.ifBlank { "I found these possible matches." },
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = {
                            store.clear(profileId, "assistant")
                            sessionState.value = null
                            matchesState.value = emptyList()
                            errorState.value = null
                        },
                    ) {
                        Text("Clear Ask Ai")
                    }
                }
            }
        }
    }
}
