/*
 * Shows a settings row whose switch mirrors the library state's RD+ availability-alert flag and
 * sends each toggle to the library manager.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class RdAvailabilityItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
  ) {
      val rdAlertsEnabled = state.rdAlertsEnabled
      // Keyed on the manager, so the same setter reference survives recomposition.
      val onChange = remember(library) { library::setRdAlertsEnabled }
      SettingSwitch(
          "Track RD+ availability",
          "Notify when a favorite that had no RD+ source gains one.",
          rdAlertsEnabled,
          onChange,
      )
  }
}
