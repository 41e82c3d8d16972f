/*
 * Renders the episode notifications label as On or Off in a RowScope, reading the library state
 * holder during composition so the text recomposes when the flag changes.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.oblafen.streamforge.library.LibraryState

internal class TvSettingsNotificationsLabel(val library: State<LibraryState>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val enabled = library.value.episodeNotificationsEnabled
        Text("Episode notifications: ${if (enabled) "On" else "Off"}")
    }
}
