/*
 * Draws a horizontal toolbar for the discover list with a filter toggle, a refresh button (shown
 * only when not searching) and a reset chip (shown only when a filter is off its default). It
 * keeps no state of its own: the open flag lives in the caller's MutableState, and every selection
 * change goes back out through the callbacks. Scroll jumps run as coroutines on the given scope
 * against the shared LazyListState.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioCatalog
import com.oblafen.streamforge.stremio.StremioClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller's defaults must be exactly "All genres" and "All decades", because both the chip's
 * visibility check and the reset compare against these literals.
 */
@Composable
internal fun LazyItemScope.DiscoverToolbarItem(
    selectedGenre: String,
    selectedDecade: String,
    selectedCatalogKey: String?,
    allCatalogKey: String?,
    isSearching: Boolean,
    onStartNewSession: () -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    client: StremioClient,
    selectedType: String?,
    selectedCatalog: Triple<StremioAddon, StremioCatalog, String>?,
    onGenreChange: (String) -> Unit,
    onDecadeChange: (String) -> Unit,
    onCatalogKeyChange: (String?) -> Unit,
    filtersOpen: MutableState<Boolean>
) {
    // && binds tighter than ||, so the catalog part is true only when a key is set and differs
    // from allCatalogKey. For example, default genre and decade with key "a" and allCatalogKey "b"
    // gives true, while a null key gives false.
    val hasServerBackedCatalogFilter = selectedGenre != "All genres" || selectedDecade != "All decades" || selectedCatalogKey != null && selectedCatalogKey != allCatalogKey
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is flipped in place on the caller's state, so the icon and label below
        // recompose along with anything else reading it.
        FilledTonalButton(onClick = { filtersOpen.value = !filtersOpen.value }) {
            Icon(if (filtersOpen.value) Icons.Default.FilterAltOff else Icons.Default.Tune, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (filtersOpen.value) "Hide filters" else "Filters")
        }
        // Refresh is left out during a search. When shown, it passes the current catalog
        // selection, client and list state on to refreshDiscoverMix.
        if (!isSearching) {
            FilledTonalIconButton(onClick = {
                refreshDiscoverMix(onStartNewSession, scope, selectedCatalogKey, allCatalogKey, client, selectedType, selectedCatalog, listState)
            }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        }
        if (hasServerBackedCatalogFilter) {
            // Reset genre, decade and catalog to their defaults, then jump back to the top of the list.
            AssistChip(
                onClick = {
                    onGenreChange("All genres")
                    onDecadeChange("All decades")
                    if (selectedCatalogKey != allCatalogKey) {
                        // The catalog is reset only if it actually differs, so a reset that
                        // changes only genre or decade skips this block.
                        onCatalogKeyChange(allCatalogKey)
                        // A new session starts only when the catalog changes, never for genre or
                        // decade alone.
                        onStartNewSession()
                    }
                    scope.launch { listState.scrollToItem(0) }
                },
                label = { Text("Reset filters") },
                leadingIcon = { Icon(Icons.Default.Close, null) }
            )
        }
    }
}
