package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

/**
 * Settings row for episode notifications. It reads the flag from state on each composition and
 * passes it to SettingSwitch.
 */
internal class EpisodeNotificationsItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyItemScope,
      composer: Composer,
      changed: Int,
  ) {
    // With the changed bits at 16 under mask 0x11 and the composer skipping, the previous output
    // is kept and nothing below runs.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -361579158,
            changed,
            -1,
            "com.oblafen.streamforge.ui.AlertSettingsPage.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:7986)",
        )
      }
      val episodeNotificationsEnabled = state.episodeNotificationsEnabled
      composer.startReplaceGroup(-1619525170)
      val changedInstance = composer.changedInstance(library)
      var onChange = composer.rememberedValue()
      // The callback is rebuilt only for a new library instance or an empty slot, so SettingSwitch
      // receives the same lambda across recompositions.
      if (changedInstance || onChange === Composer.Empty) {
        onChange = EpisodeNotificationsReference(library)
        composer.updateRememberedValue(onChange)
      }
      composer.endReplaceGroup()
      SettingSwitch(
          "New episode notifications",
          "Send an Android notification when a favorite series gains an episode.",
          episodeNotificationsEnabled,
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
