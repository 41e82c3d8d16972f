/*
 * Renders the discover list's search box as a single-line outlined text field, built from a search
 * string held in this instance. Edits go straight to onSearchChange. The three submit paths pass
 * this stored search value, not the latest keystroke, to submitDiscoverSearch, so the caller has
 * to build a new item whenever the text changes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.stremio.StremioClient

/**
 * Search field item of the discover list; Enter, the IME search action and the search button
 * all submit the current query.
 */
internal class RebuiltDiscoverSearchItem(
    private val search: String,
    private val client: StremioClient,
    private val keyboard: SoftwareKeyboardController?,
    private val onSearchChange: (String) -> Unit
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called inside a lazy list item block;
     * the body never uses the receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = search,
            onValueChange = {
                onSearchChange(it)
                if (it.isBlank()) {
                    // This runs only when the edit leaves the field blank. Non-blank edits update
                    // the caller's text and do not query the client until a submit.
                    client.search("")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .onPreviewKeyEvent {
                    // Only KeyDown is matched, so the matching key-up does not submit a second
                    // time; the main Enter key and the numpad Enter both count.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                        submitDiscoverSearch(search, client, keyboard)
                        // Returning true consumes the event before the text field handles it.
                        return@onPreviewKeyEvent true
                    }
                    // Every other key passes through to the text field unchanged.
                    false
                },
            label = searchFieldLabel,
            trailingIcon = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // isBlank treats whitespace as empty, so a query of "   " shows no clear
                    // button.
                    if (!search.isBlank()) {
                        // Clearing resets both the caller's text and the client query, the same
                        // result as deleting the text by hand.
                        IconButton(
                            onClick = {
                                onSearchChange("")
                                client.search("")
                            },
                            content = clearSearchIcon
                        )
                    }
                    // The search button is shown even when the query is blank.
                    TextButton(
                        onClick = { submitDiscoverSearch(search, client, keyboard) },
                        content = searchButtonLabel
                    )
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submitDiscoverSearch(search, client, keyboard) }),
            singleLine = true
        )
    }
}
