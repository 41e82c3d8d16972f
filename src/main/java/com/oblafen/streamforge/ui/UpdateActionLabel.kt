/*
 * Labels the update button "Install update" once a downloaded URI exists, and "Download update"
 * otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.update.AppUpdateState

@Composable
private fun RowScope.UpdateActionLabel(state: AppUpdateState) {
    Text(if (state.downloadedUri != null) "Install update" else "Download update")
}
