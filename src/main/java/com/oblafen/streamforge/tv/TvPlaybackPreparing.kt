package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Placeholder: the preparing screen comes with its own issue.
@Composable
fun TvPlaybackPreparing(
    title: String,
    poster: String?,
    status: String,
    progress: Float,
    peers: Int,
    downloadRate: Long,
    error: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title, color = Color.White, fontSize = 32.sp) }
}
