package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblafen.streamforge.update.AppUpdateState

internal class AppUpdateButtonLabel(private val state: AppUpdateState) :
    Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
      scope: RowScope,
      composer: Composer,
      changed: Int,
  ) {
    // With the changed bits at 16 under mask 0x11 and the composer skipping, the label is not
    // recomposed.
    if ((changed and 0x11) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                296774846,
                changed,
                -1,
                "com.oblafen.streamforge.ui.AppUpdatePrompt.<anonymous>.<anonymous> (StreamForgeScreen.kt:8418)",
            )
        }
        Text(
            text = when {
              // Order matters here: an active download wins over a ready file. The label reads
              // "Downloading…" even if downloadedUri is already set. Only with neither does it
              // offer a download.
              state.downloading -> "Downloading…"
              state.downloadedUri != null -> "Install update"
              else -> "Download update"
            },
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
  }
}
