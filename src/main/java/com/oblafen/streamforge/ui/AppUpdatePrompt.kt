package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState

// Placeholder, draws nothing: the update prompt comes with the settings' own issue.
@Composable
internal fun AppUpdatePrompt(
    updateManager: AppUpdateManager,
    updateState: AppUpdateState,
    activity: Activity,
) {
}
