/*
 * Labels the update-check button, switching its wording while the shared update state reports that
 * a check is running.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.update.AppUpdateState

@Composable
fun RowScope.CheckUpdatesLabel(update: State<AppUpdateState>) {
    // Reading update.value during composition makes the label recompose when checking flips.
    Text(if (update.value.checking) "Checking for updates…" else "Check for app updates")
}
