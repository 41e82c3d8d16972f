package com.oblafen.streamforge.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * States whether a crash report is currently stored on the device.
 */
@Composable
internal fun ReportStatusItem(hasReport: Boolean) {
    // The wording depends only on hasReport. Nothing is read from storage here.
    Text(
        if (hasReport) "The latest crash report is stored on this device." else "No crash report is currently stored.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
