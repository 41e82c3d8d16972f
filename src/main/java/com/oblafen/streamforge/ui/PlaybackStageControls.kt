/*
 * Draws the bottom control strip of the playback screen: a seek bar with elapsed and total time,
 * and below it a row of action icons. Taps either seek or pause through shared helpers, set one of
 * the shared MutableState flags, or launch a download on the given scope. The seek and pause
 * helpers take isCasting, so the same controls can steer either the cast session or the local
 * player. Which icons appear depends on isCasting, whether episodes exist, and whether a download
 * is possible.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The plain constructor values are fixed for each instance, so a new position, duration or casting
 * state needs a new instance. The MutableState flags are shared, so a write here is seen by every
 * holder of the same state object.
 */
class PlaybackStageControls(
    private val positionMs: Long,
    private val durationMs: Long,
    private val isCasting: Boolean,
    private val castPlayback: CastPlaybackController,
    private val player: MpvController,
    private val episodes: List<StremioVideo>,
    private val onEnterPictureInPicture: () -> Boolean,
    private val canRdDownload: Boolean,
    private val downloadTitle: SavedTitle?,
    private val castUrl: String?,
    private val downloadScope: CoroutineScope,
    private val downloadApp: StreamForgeApp,
    private val castRequestHeaders: Map<String, String>,
    private val onStopCast: () -> Unit,
    private val showPlayerAi: MutableState<Boolean>,
    private val showEpisodes: MutableState<Boolean>,
    private val showSubtitles: MutableState<Boolean>,
    private val showSubtitleSync: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val showPlayerSettings: MutableState<Boolean>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, for example
     * controls() inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatPlaybackTime(positionMs),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
                // The thumb is clamped into 0..duration, so 95000 ms against a 90000 ms duration
                // sits at the end. If the duration is 0 or negative, the value is 0 and the range
                // becomes 0..1 so the range is never empty.
                Slider(
                    value = if (durationMs > 0L) positionMs.toFloat().coerceIn(0f, durationMs.toFloat()) else 0f,
                    onValueChange = { seekPlaybackTo(isCasting, castPlayback, player, it.toLong()) },
                    modifier = Modifier.weight(1f),
                    valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
                    colors = SliderDefaults.colors(
                        thumbColor = Accent,
                        activeTrackColor = Accent,
                        activeTickColor = Color.Transparent,
                        inactiveTrackColor = Color.White.copy(alpha = 0.28f),
                        inactiveTickColor = Color.Transparent
                    )
                )
                Text(
                    text = formatPlaybackTime(durationMs),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The AI button appears only for local playback.
                if (!isCasting) {
                    PlayerActionIcon(
                        Icons.Default.AutoAwesome,
                        "Ask AI",
                        Accent,
                        highlighted = true
                    ) {
                        // Playback is paused before the flag is set, so the stream is already
                        // paused when the AI panel opens.
                        pauseActivePlayback(isCasting, castPlayback, player, true)
                        showPlayerAi.value = true
                    }
                }
                // With an empty episode list there is nothing to pick, so no Episodes button is
                // shown.
                if (episodes.isNotEmpty()) {
                    PlayerActionIcon(Icons.Default.PlaylistPlay, "Episodes") { showEpisodes.value = true }
                }
                PlayerActionIcon(Icons.Default.ClosedCaption, "Subtitles") { showSubtitles.value = true }
                // Subtitle sync appears only while casting, and opening it also hides these
                // controls.
                if (isCasting) PlayerActionIcon(Icons.Default.Tune, "Subtitle sync") {
                    showSubtitleSync.value = true
                    controlsVisible.value = false
                }
                // The Boolean that onEnterPictureInPicture returns is ignored here.
                if (!isCasting) PlayerActionIcon(Icons.Default.PictureInPictureAlt, "PiP") { onEnterPictureInPicture() }
                // All three conditions must hold. Because downloadTitle and castUrl are read-only
                // properties, the null checks smart-cast them to non-null values for
                // queueDownload.
                if (canRdDownload && downloadTitle != null && !castUrl.isNullOrBlank()) {
                    PlayerActionIcon(Icons.Default.Download, "Download", Color.White) {
                        // Every tap launches a new coroutine, so repeated taps call queueDownload
                        // repeatedly.
                        downloadScope.launch {
                            queueDownload(
                                downloadApp,
                                downloadTitle,
                                castUrl,
                                castRequestHeaders
                            )
                        }
                    }
                }
                // The box gives a 48 dp tap area. The visible icon only shows the state: the
                // accent color while casting, white otherwise.
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Default.Cast,
                        contentDescription = "Cast",
                        modifier = Modifier.size(25.dp),
                        tint = if (isCasting) Accent else Color.White
                    )
                    // Nearly invisible media route button over the icon receives the taps
                    AndroidView(
                        factory = { ctx ->
                            MediaRouteButton(ctx).apply {
                                // If setup throws, the failure is logged and the button stays in
                                // place without being set up, so the screen does not crash.
                                runCatching {
                                    CastButtonFactory.setUpMediaRouteButton(ctx.applicationContext, this)
                                }.onFailure { CrashLogger.log("Cast button setup failed: ${it.message}") }
                            }
                        },
                        modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.01f }
                    )
                }
                // Stop appears only while casting and leaves all teardown to onStopCast.
                if (isCasting) PlayerActionIcon(Icons.Default.Stop, "Stop", Accent) { onStopCast() }
                // Settings is always shown, both while casting and during local playback.
                PlayerActionIcon(Icons.Default.Settings, "Player settings") { showPlayerSettings.value = true }
            }
        }
    }
}
