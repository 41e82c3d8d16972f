package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class RdNotificationsItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
      scope: LazyItemScope,
      composer: Composer,
      changed: Int,
  ) {
    // With the changed bits at 16 under mask 0x11 and the composer skipping, the whole group is
    // reused as it stands.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            547083015,
            changed,
            -1,
            "com.oblafen.streamforge.ui.AlertSettingsPage.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:7989)",
        )
      }
      val rdNotificationsEnabled = state.rdNotificationsEnabled
      composer.startReplaceGroup(-1619512631)
      val changedInstance = composer.changedInstance(library)
      var onChange = composer.rememberedValue()
      // The reference to setRdNotificationsEnabled is remembered and replaced only when library is
      // a different instance or nothing is stored yet.
      if (changedInstance || onChange === Composer.Empty) {
        onChange = library::setRdNotificationsEnabled
        composer.updateRememberedValue(onChange)
      }
      composer.endReplaceGroup()
      SettingSwitch(
          "RD+ notifications",
          "Send Android notifications for newly available RD+ sources.",
          rdNotificationsEnabled,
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
