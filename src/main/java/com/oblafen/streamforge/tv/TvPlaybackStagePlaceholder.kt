package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioSubtitle

// Placeholder: the TV player stage (TvPlaybackStage.kt) comes with its own issue.
@Composable
fun TvPlaybackStage(
    player: MpvController,
    streamUrl: String,
    startPositionMs: Long,
    title: String,
    subtitles: List<StremioSubtitle>,
    requestHeaders: Map<String, String>,
    onStop: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title, color = Color.White, fontSize = 32.sp) }
}
