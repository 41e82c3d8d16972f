/*
 * Builds the header at the top of a TV discover grid: a title, a refresh button, a loading spinner
 * and three picker buttons for type, catalog and genre. The class renders no state of its own
 * beyond button focus; it reads and writes state holders supplied by its caller. Refresh goes
 * through a fixed sequence: it resets the genre, starts a fresh session through startFreshSession,
 * asks the StremioClient to reload either the combined or the single selected catalog, and then
 * scrolls the grid back to item 0. Each picker button only writes "type", "catalog" or "genre"
 * into picker, and whatever reads that state acts on it.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioCatalog
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlin.Triple

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All mutable holders are owned by the caller, so writes here are seen by other code that shares
 * them. selectedCatalog is a plain snapshot taken when the class is built, and only its addon,
 * catalog and catalog name are used here.
 */
internal class TvDiscoverHeader(
    private val allCatalogKey: String,
    private val stremio: StremioClient,
    private val selectedCatalog: Triple<StremioAddon, StremioCatalog, String>?,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val selectedGenre: MutableState<String>,
    private val sessionItems: MutableState<List<StremioMetaItem>>,
    private val sessionSeed: MutableIntState,
    private val selectedCatalogKey: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val browserState: State<StremioBrowserState>,
    private val picker: MutableState<String?>,
) {
    /**
     * As an extension on LazyGridItemScope, this is meant to be emitted as a grid item. It reads
     * state values directly, so it recomposes when genre, type, catalog key or loading state
     * change.
     */
    @Composable
    fun LazyGridItemScope.Render() {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight of 1f lets the title column take the spare width, which pushes the
                // refresh button and spinner to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Discover", color = Color.White, fontWeight = FontWeight.Black, fontSize = 32.sp)
                    Text(
                        "Same catalog mix as phone — era-balanced, stable until you refresh",
                        color = TvMuted,
                        fontSize = 16.sp,
                    )
                }
                // Focus is remembered per composition of this item and drives the background and
                // border, because on TV the focused control must stand out.
                var focused by remember { mutableStateOf(false) }
                IconButton(
                    // Reset the genre, start a new session and reload the current catalog from the top.
                    onClick = {
                        selectedGenre.value = "All genres"
                        startFreshSession(sessionItems, sessionSeed)
                        if (selectedCatalogKey.value == allCatalogKey) {
                            // When the "all" key is selected, the combined catalog is reloaded for
                            // the current type, for example "movie".
                            stremio.loadCombinedCatalog(selectedType.value)
                        } else {
                            // If selectedCatalog is null, no load is requested, but the genre and
                            // session have still been reset and the grid still scrolls to the top.
                            selectedCatalog?.let { (addon, catalog, _) ->
                                stremio.loadCatalog(addon, catalog)
                            }
                        }
                        scope.launch { gridState.scrollToItem(0) }
                    },
                    modifier = Modifier
                        .onFocusChanged { focused = it.isFocused }
                        .background(tvFocusBackground(focused, false), RoundedCornerShape(12.dp))
                        .border(tvFocusBorder(focused), RoundedCornerShape(12.dp)),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                ) { Icon(Icons.Default.Refresh, contentDescription = "Refresh catalog") }
                // The spinner is shown only while browserState reports isLoading, and the spacer
                // keeps it clear of the button.
                if (browserState.value.isLoading) {
                    Spacer(Modifier.width(10.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Any type value other than "movie" is labelled "Series".
                TvPickerButton(
                    "Type",
                    if (selectedType.value == "movie") "Movies" else "Series",
                ) { picker.value = "type" }
                TvPickerButton(
                    "Catalog",
                    when {
                        // The label falls back to the selected catalog's name, and to "Catalog"
                        // when no catalog is selected.
                        selectedCatalogKey.value == allCatalogKey -> "All catalogs"
                        else -> selectedCatalog?.second?.name ?: "Catalog"
                    },
                ) { picker.value = "catalog" }
                // The genre value is shown as it is, so it reads "All genres" right after a
                // refresh.
                TvPickerButton("Genre", selectedGenre.value) { picker.value = "genre" }
            }
        }
    }
}
