/*
 * Renders a card that sends this device's diagnostic report through DiagnosticUploadClient.upload
 * and shows the result. The caller owns the uploading and uploadMessage states. The card reads
 * them to disable the button, show a spinner and show the last outcome. A tap sets both states,
 * then launches the upload in the caller's scope and writes the outcome back to them when it
 * finishes.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.monitor.DiagnosticUploadClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Upload-for-analysis card: sends the diagnostic report and shows the outcome
 * both inline and as a toast.
 */
@Composable
internal fun UploadCardItem(
    scope: CoroutineScope,
    context: Context,
    uploading: MutableState<Boolean>,
    uploadMessage: MutableState<String?>
) {
    Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Upload for analysis", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                "Send this device’s diagnostic report to Brightreel support so we can investigate issues on your behalf.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Keyed on scope and context only, so the handler is rebuilt just when those change;
            // it reads the two states when it runs, so it sees their current values.
            val startUpload = remember(scope, context) {
                {
                    // Ignore taps while an upload is already running.
                    if (!uploading.value) {
                        // Set before launching, so a second tap that arrives before the coroutine
                        // starts already sees true and is ignored.
                        uploading.value = true
                        // Hides the previous outcome while the new upload runs.
                        uploadMessage.value = null
                        scope.launch {
                            val result = DiagnosticUploadClient.upload(context)
                            if (result.isSuccess) {
                                uploadMessage.value = "Report sent (${result.getOrNull()?.uploadId}). Thanks — we’ll take a look."
                                Toast.makeText(context, uploadMessage.value.orEmpty(), Toast.LENGTH_LONG).show()
                            }
                            // A Result is either success or failure, so only one of the two
                            // branches runs; a failure whose exception has no message shows
                            // "Upload failed".
                            result.exceptionOrNull()?.let {
                                uploadMessage.value = it.message ?: "Upload failed"
                                Toast.makeText(context, uploadMessage.value.orEmpty(), Toast.LENGTH_LONG).show()
                            }
                            // Reached after either branch, which brings back the "Upload report"
                            // label and enables the button.
                            uploading.value = false
                        }
                    }
                }
            }
            Button(onClick = startUpload, enabled = !uploading.value) {
                if (uploading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (uploading.value) "Uploading…" else "Upload report")
            }
            // The outcome text stays until the next tap clears it.
            uploadMessage.value?.let { Text(it, color = Accent) }
        }
    }
}
