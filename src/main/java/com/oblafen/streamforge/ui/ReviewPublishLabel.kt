/*
 * Labels the publish button, switching to "Saving…" while reviews are busy.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewPublishLabel(reviewsBusy: Boolean) {
    Text(if (reviewsBusy) "Saving…" else "Publish")
}
