package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.stremio.StremioClient

internal class ShowAllItem(private val client: StremioClient) :
    Function3<LazyGridItemScope, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyGridItemScope,
      composer: Composer,
      changed: Int,
  ) {
    // If the changed bits read 16 under mask 0x11 and skipping is allowed, the card is left
    // exactly as last composed.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            341176596,
            changed,
            -1,
            "com.oblafen.streamforge.ui.AllTitlesPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:2126)",
        )
      }
      composer.startReplaceGroup(-615444906)
      val changedInstance = composer.changedInstance(client)
      var onClick = composer.rememberedValue()
      // The loadMoreAll reference is recreated only for a new client instance, so ShowAllCard
      // keeps one stable onClick.
      if (changedInstance || onClick === Composer.Empty) {
        onClick = client::loadMoreAll
        composer.updateRememberedValue(onClick)
      }
      composer.endReplaceGroup()
      ShowAllCard(onClick as () -> Unit, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
