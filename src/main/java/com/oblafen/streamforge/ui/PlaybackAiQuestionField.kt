/*
 * Binds a two-to-five-line outlined text field to a caller-owned MutableState, so typing and
 * clearing both write straight into that state and the caller reads the question from it.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun PlaybackAiQuestionField(playerAiQuestion: MutableState<String>) {
    OutlinedTextField(
        value = playerAiQuestion.value,
        onValueChange = remember(playerAiQuestion) { { question: String -> playerAiQuestion.value = question } },
        label = { Text("Ask anything about this title, scene, cast, or story") },
        placeholder = { Text("Ask fast ...") },
        trailingIcon = {
            if (playerAiQuestion.value.isNotEmpty()) {
                // The Clear button appears only while the text is non-empty; tapping it resets the
                // shared state to an empty string, which removes the button on the next
                // recomposition.
                IconButton(onClick = remember(playerAiQuestion) { { playerAiQuestion.value = "" } }) {
                    Text("Clear")
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
        maxLines = 5,
    )
}
