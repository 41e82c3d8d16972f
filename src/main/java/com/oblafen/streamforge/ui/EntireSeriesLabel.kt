/*
 * Renders a row label that offers the entire series and shows the count of all videos in the given
 * details.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.stremio.StremioMetaDetails

internal class EntireSeriesLabel(private val details: StremioMetaDetails) {
    @Composable
    fun RowScope.Content() {
        Text("Entire series (${details.videos.size})")
    }
}
