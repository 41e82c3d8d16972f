/*
 * Shows the download button text with the selection's size, so three picked episode ids read
 * "Download (3)".
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DetailsPageDownloadLabel(
    scope: RowScope,
    episodePickSelection: MutableState<Set<String>>,
) {
    Text("Download (${episodePickSelection.value.size})")
}
