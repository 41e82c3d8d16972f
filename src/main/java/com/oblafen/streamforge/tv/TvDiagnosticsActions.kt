/*
 * Lays out a row of diagnostics buttons inside a lazy list item: copy the whole report, refresh,
 * and, when a crash report exists, clear it. The buttons change the caller's shared counter and
 * notice text, so the results appear wherever those states are read.
 */
package com.oblafen.streamforge.tv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.CrashLogger

internal class TvDiagnosticsActions(
    private val context: Context,
    private val diagnosticReport: String,
    private val hasCrashReport: Boolean,
    private val diagnosticNotice: MutableState<String>,
    private val diagnosticRefresh: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The report and both shared states go to copyDiagnostics, and this button changes
            // nothing on its own.
            Button(
                onClick = {
                    copyDiagnostics(context, diagnosticReport, diagnosticNotice, diagnosticRefresh)
                },
                colors = tvButtonColors
            ) {
                Text("Copy everything")
            }
            Button(
                onClick = {
                    diagnosticRefresh.intValue += 1
                },
                colors = tvButtonColors
            ) {
                Text("Refresh logs")
            }
            // hasCrashReport is fixed when this object is built. After a clear, the button stays
            // until the caller builds a new instance with false.
            if (hasCrashReport) {
                Button(
                    onClick = {
                        CrashLogger.clearCrashReport()
                        diagnosticRefresh.intValue += 1
                        diagnosticNotice.value = "Crash report cleared"
                    },
                    colors = tvButtonColors
                ) {
                    Text("Clear crash")
                }
            }
        }
    }
}
