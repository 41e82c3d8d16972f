package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class RdAvailabilityItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyItemScope,
      composer: Composer,
      changed: Int,
  ) {
    // With the changed bits at 16 under mask 0x11 and the composer skipping, the previous output
    // is reused and the body is skipped.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            244195624,
            changed,
            -1,
            "com.oblafen.streamforge.ui.AlertSettingsPage.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:7988)",
        )
      }
      val rdAlertsEnabled = state.rdAlertsEnabled
      composer.startReplaceGroup(-1619518206)
      val changedInstance = composer.changedInstance(library)
      var onChange = composer.rememberedValue()
      // The bound reference is kept while library stays the same instance. This gives
      // SettingSwitch a stable callback instead of a fresh one per composition.
      if (changedInstance || onChange === Composer.Empty) {
        onChange = library::setRdAlertsEnabled
        composer.updateRememberedValue(onChange)
      }
      composer.endReplaceGroup()
      SettingSwitch(
          "Track RD+ availability",
          "Notify when a favorite that had no RD+ source gains one.",
          rdAlertsEnabled,
          onChange as (Boolean) -> Unit,
          composer,
          54,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
