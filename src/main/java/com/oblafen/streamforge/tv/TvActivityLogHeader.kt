/*
 * Draws a header row for the activity log inside a lazy list item, with a title on the left and a
 * button that clears the log through CrashLogger. Both state holders come from the caller and are
 * shared with it, so the button's effects show wherever the caller reads them.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.CrashLogger

internal class TvActivityLogHeader(
    private val diagnosticRefresh: MutableIntState,
    private val diagnosticNotice: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(0.9f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Activity log", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The log is cleared first. The counter then goes up by one, so anything keyed on it
            // re-reads after the log is empty. Last, the notice text is set.
            Button(
                onClick = {
                    CrashLogger.clearActivityLog()
                    diagnosticRefresh.intValue += 1
                    diagnosticNotice.value = "Activity log cleared"
                },
                colors = tvButtonColors
            ) {
                Text("Clear log")
            }
        }
    }
}
