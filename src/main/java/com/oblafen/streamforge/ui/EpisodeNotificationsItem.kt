/*
 * Shows a settings row whose switch reflects the library state's episode-notification flag and,
 * when toggled, passes the new value to the library manager.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class EpisodeNotificationsItem(
    private val state: LibraryState,
    private val library: LibraryManager,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
  ) {
      val episodeNotificationsEnabled = state.episodeNotificationsEnabled
      // Remembering the method reference keyed on the manager keeps one callback object across
      // recompositions until the manager changes.
      val onChange = remember(library) { library::setEpisodeNotificationsEnabled }
      SettingSwitch(
          "New episode notifications",
          "Send an Android notification when a favorite series gains an episode.",
          episodeNotificationsEnabled,
          onChange,
      )
  }
}
