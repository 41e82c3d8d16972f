/*
 * Chooses the update button's text from the update state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.update.AppUpdateState

internal class AppUpdateButtonLabel(private val state: AppUpdateState) {
  @Composable
  operator fun invoke(
      scope: RowScope,
  ) {
        Text(
            text = when {
              state.downloading -> "Downloading…"
              state.downloadedUri != null -> "Install update"
              else -> "Download update"
            },
        )
  }
}
