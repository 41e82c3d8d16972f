/*
 * Renders a row label whose text follows the flag: true reads "Mark watched" and false reads "Mark
 * unwatched".
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MarkWatchedLabel(private val markWatched: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(if (markWatched) "Mark watched" else "Mark unwatched")
    }
}
