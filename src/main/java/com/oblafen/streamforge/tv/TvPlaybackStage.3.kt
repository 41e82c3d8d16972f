package com.oblafen.streamforge.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val PlayerAccent = Color(0xFFC50810)
private val PlayerFocusFill = Color(0xFF44516A)
private val PlayerFocusOutline = Color.White

@Composable
private fun TvPlayerTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .border(
                border = when {
                    // Focus outranks selection, so a focused selected button shows the white
                    // outline.
                    focused -> BorderStroke(4.dp, PlayerFocusOutline)
                    selected -> BorderStroke(2.dp, PlayerAccent)
                    else -> BorderStroke(1.dp, Color.Transparent)
                },
                shape = shape,
            ),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // The selected and unselected fills are the same, so only the border marks
                // selection.
                focused -> PlayerFocusFill
                selected -> PlayerAccent
                else -> PlayerAccent
            },
            contentColor = Color.White,
        ),
        content = content,
    )
}

private fun formatTime(valueMs: Long): String {
    // Integer division drops the sub-second part, and negative input clamps to zero. For example,
    // 3_725_000 ms gives "1:02:05", while 65_000 ms gives "01:05" with no hour field.
    val seconds = (valueMs / 1_000L).coerceAtLeast(0L)
    val hours = seconds / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    val remainingSeconds = seconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, remainingSeconds)
    } else {
        "%02d:%02d".format(minutes, remainingSeconds)
    }
}

/**
 * Only whole minutes of 60 or more use "m". For example, 45 gives "45s", 90 gives "90s" and 120
 * gives "2m".
 */
private fun formatSeekLabel(seconds: Int): String =
    if (seconds < 60 || seconds % 60 != 0) "${seconds}s" else "${seconds / 60}m"

/**
 * Whether a stream proxy probe message points to an HTTP, host-resolution,
 * TLS or open failure that playback cannot recover from.
 */
private fun isFatalTvStreamProxyProbe(message: String): Boolean {
    val normalized = message.lowercase()
    // Matching ignores case and looks for substrings, so "http 4" covers every 4xx status.
    return normalized.contains("http 4") ||
        normalized.contains("http 5") ||
        normalized.contains("failed_opening") ||
        normalized.contains("failed-opening") ||
        normalized.contains("unknownhost") ||
        normalized.contains("unable to resolve") ||
        normalized.contains("sslhandshake") ||
        normalized.contains("certificate")
}

private fun humanizeTvStreamProxyFailure(message: String): String {
    val normalized = message.lowercase()
    // Order matters here. The open-failure wording wins over any HTTP code, and 4xx codes other
    // than 401, 403 and 404 fall through to the generic message, which keeps at most 160
    // characters.
    return when {
        normalized.contains("failed_opening") || normalized.contains("failed-opening") ->
            "This debrid link could not be opened. Try another source."
        normalized.contains("http 401") || normalized.contains("http 403") ->
            "Access to this stream was denied. Check Real-Debrid / the add-on, then try another source."
        normalized.contains("http 404") ->
            "This stream link expired or was not found. Try another source."
        normalized.contains("http 5") ->
            "The stream provider had a temporary error. Try again or pick another source."
        else ->
            "Could not open this stream (${message.take(160)})."
    }
}

// Seek step grows with the number of repeated seek presses.
private fun seekStepSeconds(stepIndex: Int): Int = when {
    // Presses 0–2 step 10s, presses 3–5 step 30s, presses 6–9 step 60s, and every later press
    // steps 300s.
    stepIndex < 3 -> 10
    stepIndex < 6 -> 30
    stepIndex < 10 -> 60
    else -> 300
}
