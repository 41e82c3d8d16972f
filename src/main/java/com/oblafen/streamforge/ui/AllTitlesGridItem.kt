/*
 * Draws one grid cell of the title list: the entry at the given index becomes a poster card whose
 * tap loads that title's details through the client.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

class AllTitlesGridItem(
    private val items: List<Any?>,
    private val library: LibraryManager,
    private val libraryState: LibraryState,
    private val client: StremioClient,
) {
  @Composable
  operator fun invoke(
      scope: LazyGridItemScope,
      index: Int,
  ) {
      // The cast fails for any entry that is not a StremioMetaItem, so this list must hold only
      // those.
      val item = items[index] as StremioMetaItem
      val onClick = remember(client, item) { { client.loadDetails(item) } }
      PosterCard(
          item,
          library,
          libraryState,
          onClick,
      )
  }
}
