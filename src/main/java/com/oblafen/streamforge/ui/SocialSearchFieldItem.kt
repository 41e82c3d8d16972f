/*
 * Provides a list item holding a text field bound to a shared search query. The field shows
 * searchQuery's current value, and each edit writes the new text back, so typing recomposes the
 * field and lets other readers of the state react. singleLine keeps the input to one line.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SocialSearchFieldItem(
    private val searchQuery: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = socialOnValueChangeHandler@ { it: String ->
                searchQuery.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search people") },
            singleLine = true,
        )
    }
}
