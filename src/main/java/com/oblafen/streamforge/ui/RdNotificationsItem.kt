/*
 * Shows a settings row whose switch mirrors the library state's RD+ notification flag; toggling
 * hands the new value to the library manager's setter.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class RdNotificationsItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
  ) {
      val rdNotificationsEnabled = state.rdNotificationsEnabled
      // Remembered per manager, so recomposition reuses one callback object.
      val onChange = remember(library) { library::setRdNotificationsEnabled }
      SettingSwitch(
          "RD+ notifications",
          "Send Android notifications for newly available RD+ sources.",
          rdNotificationsEnabled,
          onChange,
      )
  }
}
