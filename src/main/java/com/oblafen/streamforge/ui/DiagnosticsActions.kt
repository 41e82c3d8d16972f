/*
 * Renders a row of actions for a diagnostic report string inside a lazy list item. The actions
 * copy the report to the clipboard, share it through the system chooser, and, only when hasReport
 * is true, clear it. The clear path calls CrashLogger and then increments the refresh counter that
 * the caller passes in and owns.
 */
package com.oblafen.streamforge.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.CrashLogger

@Composable
fun LazyItemScope.DiagnosticsActions(
    context: Context,
    report: String,
    hasReport: Boolean,
    refresh: MutableIntState
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Copies the whole report as plain text under a fixed label, which replaces any existing
        // primary clip, then confirms with a short toast.
        Button(
            onClick = {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("Cinemize diagnostic report", report))
                Toast.makeText(context, "Report copied", Toast.LENGTH_SHORT).show()
            },
            content = copyButtonContent
        )
        OutlinedButton(
            onClick = { shareReport(context, report) },
            content = shareButtonContent
        )
        // When there is no report, the clear button is left out entirely, so the row shows only
        // the copy and share buttons.
        if (hasReport) {
            IconButton(
                onClick = {
                    CrashLogger.clearCrashReport()
                    // Bump the counter so the page re-reads the report
                    refresh.intValue += 1
                    Toast.makeText(context, "Crash report cleared", Toast.LENGTH_SHORT).show()
                },
                content = clearButtonContent
            )
        }
    }
}

private fun shareReport(context: Context, report: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Cinemize diagnostic report")
        putExtra(Intent.EXTRA_TEXT, report)
    }
    // Wrapping the intent in a chooser shows the app picker every time instead of a remembered
    // default target.
    context.startActivity(Intent.createChooser(send, "Share diagnostic report"))
}
