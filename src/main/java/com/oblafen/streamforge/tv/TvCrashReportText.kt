/*
 * Shows a stored crash report as one wrapped text block on a rounded panel that is 90% of the
 * item's width.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TvCrashReportText(private val crashOnlyReport: String) {
    @Composable
    fun LazyItemScope.Content() {
        // Only the first 4000 characters are drawn. A 10,000-character report is cut at 4000,
        // while a shorter one passes through whole.
        Text(
            text = crashOnlyReport.take(4000),
            color = Color(0xFFD0D6DE),
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .background(TvPanel, RoundedCornerShape(12.dp))
                .padding(14.dp)
        )
    }
}
