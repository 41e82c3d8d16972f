/*
 * Draws the grid's show-all card, whose tap calls the client's loadMoreAll.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.stremio.StremioClient

internal class ShowAllItem(private val client: StremioClient) {
  @Composable
  operator fun invoke(
      scope: LazyGridItemScope,
  ) {
      // The reference is remembered per client, so the card gets a stable callback.
      val onClick = remember(client) { client::loadMoreAll }
      ShowAllCard(onClick)
  }
}
