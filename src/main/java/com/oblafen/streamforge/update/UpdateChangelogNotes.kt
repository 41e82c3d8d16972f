/*
 * Renders release-note lines as a Compose column, showing lines that look like version numbers as
 * bold headers and all other lines as bulleted items. UpdateChangelogNotes checks each line with
 * isUpdateVersionHeader and shows headers through displayUpdateVersionHeader, in list order.
 */
package com.oblafen.streamforge.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Matches an optional "Version " prefix, then major.minor, then any number of dot- or
 * dash-separated alphanumeric parts, ignoring case. For example, "Version 2.4.1" and "3.0-beta"
 * match, but "Version: 2.4" does not because no colon is allowed.
 */
private val VERSION_HEADER_RE = Regex(
    pattern = """^(?:Version\s+)?\d+\.\d+(?:[.\-][A-Za-z0-9]+)*$""",
    option = RegexOption.IGNORE_CASE,
)

/**
 * The regex tests the trimmed text, so surrounding whitespace is ignored, and blank lines are
 * rejected first.
 */
fun isUpdateVersionHeader(line: String): Boolean =
    line.trim().isNotEmpty() && VERSION_HEADER_RE.matches(line.trim())

fun displayUpdateVersionHeader(line: String): String {
    val trimmed = line.trim()
    // The prefix removal is case-sensitive, so "Version 2.4" shows as "2.4" while "version 2.4"
    // stays unchanged.
    val withoutPrefix = trimmed.removePrefix("Version").trim().removePrefix(":").trim()
    // Falls back to the trimmed line if stripping the prefix leaves nothing.
    return withoutPrefix.ifBlank { trimmed }
}

@Composable
fun UpdateChangelogNotes(
    notes: List<String>,
    modifier: Modifier = Modifier,
    maxNotes: Int = 80,
    title: String? = "What’s new",
    titleColor: Color = Color.Unspecified,
    headerColor: Color,
    notesColor: Color,
    bulletColor: Color = notesColor,
    titleFontSize: TextUnit = 16.sp,
    headerFontSize: TextUnit = 17.sp,
    notesFontSize: TextUnit = 14.sp,
    emptyText: String = "This release includes improvements and fixes.",
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (!title.isNullOrBlank()) {
            Text(
                text = title,
                color = titleColor,
                fontSize = titleFontSize,
                fontWeight = FontWeight.Bold,
            )
        }
        if (notes.isEmpty()) {
            Text(
                text = emptyText,
                color = notesColor,
                fontSize = notesFontSize,
            )
        } else {
            // The extra 10 dp gap goes only before the second and later headers, never above the
            // first.
            var headerSeen = false
            // Only the first maxNotes lines are drawn, with headers counted, and any further lines
            // are dropped.
            notes.take(maxNotes).forEach { note ->
                if (isUpdateVersionHeader(note)) {
                    if (headerSeen) Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = displayUpdateVersionHeader(note),
                        modifier = Modifier.fillMaxWidth(),
                        color = headerColor,
                        fontSize = headerFontSize,
                        fontWeight = FontWeight.Bold,
                    )
                    headerSeen = true
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = "•", color = bulletColor, fontSize = notesFontSize)
                        Text(
                            text = note,
                            modifier = Modifier.weight(1f),
                            color = notesColor,
                            fontSize = notesFontSize,
                        )
                    }
                }
            }
        }
    }
}
