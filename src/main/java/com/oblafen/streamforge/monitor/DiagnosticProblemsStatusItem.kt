/*
 * Renders a lazy-list status row whose text depends on three configuration flags in the current
 * snapshot, read through the MutableState so a new snapshot changes the text.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DiagnosticProblemsStatusItem(private val snapshot: MutableState<DiagnosticProblemsSnapshot?>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(text = statusText(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }

    // Explains which of the Cursor Fix webhook settings are still missing, if any.
    private fun statusText(): String {
        // The prompt appears only when cursorFixConfigured and webhookTokenConfigured are both
        // true; a null snapshot makes every check false and ends at the missing-secrets text.
        return if (snapshot.value?.cursorFixConfigured == true && snapshot.value?.webhookTokenConfigured == true) {
            "Select problems, then tap Fix."
        } else {
            // A true URL flag with a false or null token flag picks the token-missing text.
            if (snapshot.value?.webhookUrlConfigured == true && snapshot.value?.webhookTokenConfigured != true) {
                "Webhook URL is set, but CURSOR_AUTOMATION_WEBHOOK_TOKEN is missing on streamforge-monitor."
            } else {
                // With the token flag true, a true URL flag still gives the both-missing text,
                // since cursorFixConfigured was not true; otherwise the URL is named as missing.
                if (snapshot.value?.webhookTokenConfigured == true) {
                    if (snapshot.value?.webhookUrlConfigured == true) {
                        return "Cursor Fix secrets are missing on Cloudflare Worker streamforge-monitor (Production). Need CURSOR_AUTOMATION_WEBHOOK_URL and CURSOR_AUTOMATION_WEBHOOK_TOKEN."
                    }
                    "Webhook token is set, but CURSOR_AUTOMATION_WEBHOOK_URL is missing on streamforge-monitor."
                } else {
                    "Cursor Fix secrets are missing on Cloudflare Worker streamforge-monitor (Production). Need CURSOR_AUTOMATION_WEBHOOK_URL and CURSOR_AUTOMATION_WEBHOOK_TOKEN."
                }
            }
        }
    }
}
