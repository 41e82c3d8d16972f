/*
 * Renders a full-width Add button in a lazy list item that passes the URL from
 * addonsPageUrl(urlState) to onAdd, enabled only for accepted prefixes while state is not loading.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.stremio.StremioBrowserState

@Composable
internal fun LazyItemScope.AddonAddButton(
    state: StremioBrowserState,
    onAdd: (String) -> Unit,
    urlState: MutableState<String>
) {
    Button(
        enabled = (addonsPageUrl(urlState).startsWith("http") ||
                    addonsPageUrl(urlState).startsWith("stremio://")
                ) && !state.isLoading,
        onClick = { onAdd(addonsPageUrl(urlState)) },
        modifier = Modifier.fillMaxWidth()
    ) {
        androidx.compose.material3.Text(text = "Add", modifier = Modifier)
    }
}
