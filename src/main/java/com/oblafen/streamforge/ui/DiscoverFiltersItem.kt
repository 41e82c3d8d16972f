/*
 * Renders the discover screen's filter controls as two rows of dropdowns: type and catalog on top,
 * genre and decade below. The item keeps no state of its own. It reads the current selections from
 * its constructor values and reports changes only through the callbacks passed in. Changing the
 * type or catalog resets the narrower filters, starts a new session and scrolls the list back to
 * the top. Genre and decade changes go straight to their callbacks.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each catalog option is a triple of addon, catalog and a key string, and the third element is the
 * value handed to onCatalogKeyChange.
 */
internal class DiscoverFiltersItem(
    private val selectedType: String,
    private val onTypeChange: (String) -> Unit,
    private val onCatalogKeyChange: (String?) -> Unit,
    private val onGenreChange: (String) -> Unit,
    private val onDecadeChange: (String) -> Unit,
    private val onStartNewSession: () -> Unit,
    private val scope: CoroutineScope,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val selectedCatalogKey: String?,
    private val allCatalogKey: String,
    private val selectedCatalog: Triple<com.oblafen.streamforge.stremio.StremioAddon, com.oblafen.streamforge.stremio.StremioCatalog, String>?,
    private val catalogOptions: List<Triple<com.oblafen.streamforge.stremio.StremioAddon, com.oblafen.streamforge.stremio.StremioCatalog, String>>,
    private val selectedGenre: String,
    private val genres: List<String>,
    private val selectedDecade: String,
    private val decades: List<String>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
    ) {
      Row(
          modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
          horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
      ) {
        RebuiltDropdown(
            label = "Type",
            selected = if (selectedType == "movie") "Movies" else "Series",
            options = listOf("Movies", "Series"),
            modifier = androidx.compose.ui.Modifier.weight(1f),
        ) { next ->
          val nextType = if (next == "Movies") "movie" else "series"
          // A new type resets catalog and filters, starts a new session and scrolls back to the top.
          if (nextType != selectedType) {
            onTypeChange(nextType)
            // The key is built from the new type, so "series" gives "__all__:series", rather than
            // read from allCatalogKey.
            onCatalogKeyChange("__all__:$nextType")
            onGenreChange("All genres")
            onDecadeChange("All decades")
            onStartNewSession()
            // scrollToItem suspends, so it runs in the supplied scope after the reset callbacks
            // have already been called.
            scope.launch { listState.scrollToItem(0) }
          }
        }
        // If the key is not the all-catalogs key and no catalog is selected, the label falls back
        // to "Default".
        val catalogLabel =
            if (selectedCatalogKey == allCatalogKey) "All catalogs"
            else selectedCatalog?.second?.name ?: "Default"
        // distinct drops repeated names, so two addons with the same catalog name show one entry,
        // and picking it resolves to the first matching option below.
        val catalogOptionsDropdown = listOf("All catalogs") + catalogOptions.map { it.second.name }.distinct()
        RebuiltDropdown(
            label = "Catalog",
            selected = catalogLabel,
            options = catalogOptionsDropdown,
            modifier = androidx.compose.ui.Modifier.weight(1.4f),
        ) { choice ->
          val nextKey =
              if (choice == "All catalogs") allCatalogKey
              else catalogOptions.firstOrNull { it.second.name == choice }?.third
          // If no option name matches, nextKey is null, and that null is passed on whenever it
          // differs from the current key.
          if (nextKey != selectedCatalogKey) {
            onCatalogKeyChange(nextKey)
            onGenreChange("All genres")
            onDecadeChange("All decades")
            onStartNewSession()
            scope.launch { listState.scrollToItem(0) }
          }
        }
      }
      Row(
          modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
          horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
          verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
      ) {
        // Unlike type and catalog, a genre change is forwarded as is, with no session restart or
        // scroll.
        RebuiltDropdown(
            label = "Genre",
            selected = selectedGenre,
            options = listOf("All genres") + genres,
            modifier = androidx.compose.ui.Modifier.weight(1f),
            onSelected = onGenreChange,
        )
        // The dropdown is always enabled for movies, but for series only when the decades list is
        // non-empty.
        RebuiltDropdown(
            label = "Decade",
            selected = selectedDecade,
            options = listOf("All decades") + decades,
            modifier = androidx.compose.ui.Modifier.weight(1f),
            enabled = selectedType == "movie" || decades.isNotEmpty(),
            onSelected = onDecadeChange,
        )
      }
    }
  }
}
