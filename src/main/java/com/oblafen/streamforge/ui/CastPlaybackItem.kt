/*
 * Supplies a small, muted lazy-list item telling the user that playback runs on a cast device and
 * that changes made here apply there.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.oblafen.streamforge.cast.CastPlaybackState

internal class CastPlaybackItem(
    private val castState: State<CastPlaybackState>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading castState.value during composition lets Compose update the text when the state
        // changes. A null deviceName falls back to "TV", which gives "Playing on TV.".
        Text("Playing on ${castState.value.deviceName ?: "TV"}. Changes here apply to the TV.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

}
