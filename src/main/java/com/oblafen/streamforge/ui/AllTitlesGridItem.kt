package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

class AllTitlesGridItem(
    private val items: List<Any?>,
    private val library: LibraryManager,
    private val libraryState: LibraryState,
    private val client: StremioClient,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyGridItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
  ) {
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    var dirty = changed
    // Fills the scope bits only when the caller left them unknown: 4 means changed, 2 means the
    // same.
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    // Likewise for index in bits 4–5: 32 means changed, 16 means the same.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // 146 is 2 (scope same) plus 16 (index same) plus 128, with bit 0 clear. Only then may the
    // cell be skipped.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            699646206,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
        )
      }
      // Throws if the entry at index is null or not a StremioMetaItem.
      val item = items[index] as StremioMetaItem
      composer.startReplaceGroup(-1899046496)
      composer.startReplaceGroup(-615447715)
      // The callback is rebuilt when either client or item changes, so it never loads details for
      // a title this cell no longer shows.
      val invalid = composer.changedInstance(client) or composer.changedInstance(item)
      var onClick = composer.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        onClick = { client.loadDetails(item) }
        composer.updateRememberedValue(onClick)
      }
      composer.endReplaceGroup()
      PosterCard(
          item,
          library,
          libraryState,
          onClick as () -> Unit,
          composer,
          0,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
