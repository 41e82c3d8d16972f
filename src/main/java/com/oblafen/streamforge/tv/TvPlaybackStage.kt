package com.oblafen.streamforge.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.playback.LocalStreamProxy
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.player.MpvSurfaceView
import com.oblafen.streamforge.stremio.StremioSubtitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val PlayerPanel = Color(0xFF2B3550)
private val PlayerAccent = Color(0xFFC50810)
private val PlayerFocusFill = Color(0xFF44516A)
private val PlayerFocusOutline = Color.White

/*
 * Full-screen TV player: starts the stream (through the local stream proxy for remote
 * sources), reports failures, and draws the loading, error, control and menu overlays.
 */
@Composable
fun TvPlaybackStage(
    player: MpvController,
    sourceUrl: String,
    resumePositionMs: Long,
    title: String,
    subtitles: List<StremioSubtitle>,
    requestHeaders: Map<String, String>,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // State remembered with sourceUrl as a key resets when the source changes. menu,
    // selectedSubtitle and the seek state are not keyed, so they carry over.
    var surfaceReady by remember(sourceUrl) { mutableStateOf(false) }
    var playbackStarted by remember(sourceUrl) { mutableStateOf(false) }
    var uploadedFailure by remember(sourceUrl) { mutableStateOf<String?>(null) }
    var slowStartUploaded by remember(sourceUrl) { mutableStateOf(false) }
    var diagnosticId by remember(sourceUrl) { mutableStateOf<String?>(null) }
    var streamProxy by remember(sourceUrl) { mutableStateOf<LocalStreamProxy?>(null) }
    var controlsVisible by remember(sourceUrl) { mutableStateOf(false) }
    var openError by remember(sourceUrl) { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(TvPlayerMenu.NONE) }
    var selectedSubtitle by remember { mutableIntStateOf(-1) }
    var interactionTick by remember { mutableIntStateOf(0) }
    var seekingDirection by remember { mutableIntStateOf(0) }
    var seekHud by remember { mutableStateOf<String?>(null) }
    val rootFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }

    fun revealControls() {
        // This does nothing until the file has loaded or while an error is shown. That keeps the
        // overlay off during loading and errors.
        if (!player.fileLoaded || openError != null) return
        controlsVisible = true
        interactionTick++
    }

    // The proxy and the player are stopped before onClose, so nothing keeps streaming after the
    // screen is left.
    fun closePlayback() {
        streamProxy?.stop()
        player.stop()
        onClose()
    }

    // Back first closes an open menu and brings the controls back. Only with no menu open does it
    // close playback.
    BackHandler {
        if (menu != TvPlayerMenu.NONE) {
            menu = TvPlayerMenu.NONE
            revealControls()
        } else {
            closePlayback()
        }
    }

    LaunchedEffect(Unit) {
        rootFocusRequester.requestFocus()
    }

    // This stops the proxy when the source changes or the stage leaves composition.
    DisposableEffect(sourceUrl) {
        onDispose {
            streamProxy?.stop()
            streamProxy = null
        }
    }

    // Keyed on playbackStarted so that Retry, which sets it back to false, runs this start
    // sequence again. The flag is set before any suspension, so a re-run caused by that change
    // returns at the guard instead of starting a second load.
    LaunchedEffect(surfaceReady, sourceUrl, requestHeaders, playbackStarted) {
        if (!surfaceReady || playbackStarted) return@LaunchedEffect
        playbackStarted = true
        diagnosticId = null
        openError = null
        // Only the header names are logged, never their values. The title is capped at 100
        // characters.
        CrashLogger.log("TV playback start: title=${title.take(100)}, resumeMs=$resumePositionMs, headers=${requestHeaders.keys.joinToString()}")
        if (
            sourceUrl.contains("127.0.0.1") ||
            sourceUrl.contains("localhost", ignoreCase = true)
        ) {
            CrashLogger.log("TV playback using direct local stream URL")
            player.load(sourceUrl, resumePositionMs, emptyMap())
        } else {
            // Remote streams are served through the local stream proxy instead of being opened by mpv directly.
            val (proxy, proxyUrl, proxyStartError) = withContext(Dispatchers.IO) {
                val proxy = LocalStreamProxy(sourceUrl, requestHeaders)
                runCatching<Triple<LocalStreamProxy, String?, String?>> {
                    proxy.probeStart()
                    proxy.start()
                    Triple(proxy, proxy.localUrl, proxy.lastFailure)
                }.getOrElse { error ->
                    Triple(proxy, null, error.message ?: error.javaClass.simpleName)
                }
            }
            if (proxyUrl != null) {
                val probeFailure = proxy.lastFailure
                // A fatal probe failure stops the new proxy and shows a readable error without
                // loading. A non-fatal one is only logged as a warning, and playback continues.
                if (probeFailure != null && isFatalTvStreamProxyProbe(probeFailure)) {
                    CrashLogger.log("TV stream proxy probe failed: $probeFailure")
                    openError = humanizeTvStreamProxyFailure(probeFailure)
                    proxy.stop()
                    return@LaunchedEffect
                }
                // The previous proxy is stopped before it is replaced, so only one proxy is held
                // per stage.
                streamProxy?.stop()
                streamProxy = proxy
                if (probeFailure != null) {
                    CrashLogger.log("TV stream proxy probe warning: $probeFailure")
                }
                CrashLogger.log("TV playback using localhost stream proxy")
                // The headers were given to the proxy when it was built, so mpv receives none.
                player.load(proxyUrl, resumePositionMs, emptyMap())
            } else {
                // No direct mpv open is attempted when the proxy cannot start. The stage shows an
                // error instead.
                proxy.stop()
                CrashLogger.log(
                    "TV stream proxy start failed: ${proxyStartError ?: "unknown"}; not falling back to direct mpv (that path freezes/crashes on TV)"
                )
                openError = "Could not prepare this stream for playback. Try another source."
            }
        }
    }

    // Starts playback anyway if the surface has not reported ready in time.
    LaunchedEffect(sourceUrl) {
        // If the surface never reports a valid surface, playback is forced to start after 1.5 s.
        delay(1500)
        if (!surfaceReady && !playbackStarted) {
            CrashLogger.log("TV surfaceReady timeout — forcing playback start")
            surfaceReady = true
        }
    }

    // A successful load clears any diagnostic ID left from a slow-start upload.
    LaunchedEffect(player.fileLoaded, sourceUrl) {
        if (player.fileLoaded) {
            diagnosticId = null
            CrashLogger.log("TV playback FILE_LOADED: title=${title.take(100)}")
            revealControls()
        }
    }

    // fileLoaded is a key, so loading the file cancels the 45-second wait. After the wait every
    // condition is checked again. slowStartUploaded limits this to one upload per source or Retry,
    // and the loading overlay also reads it.
    LaunchedEffect(player.fileLoaded, sourceUrl, playbackStarted) {
        if (!playbackStarted || player.fileLoaded) return@LaunchedEffect
        delay(45_000)
        if (
            player.fileLoaded ||
            player.lastError != null ||
            openError != null ||
            slowStartUploaded
        ) return@LaunchedEffect
        slowStartUploaded = true
        CrashLogger.log("TV playback slow start diagnostic")
        val diagnosticSnapshot = buildString {
            append(player.diagnosticLogSnapshot())
            streamProxy?.diagnosticSnapshot()?.takeIf { it.isNotBlank() }?.let { proxySnapshot ->
                appendLine()
                appendLine()
                appendLine("===== LOCAL STREAM PROXY =====")
                append(proxySnapshot)
            }
        }
        TvPlaybackDiagnostics.uploadFailure(
            context = context,
            failure = "Playback is still loading after 45 seconds.",
            sourceUrl = sourceUrl,
            title = title,
            requestHeaders = requestHeaders,
            diagnosticSnapshot = diagnosticSnapshot
        ).onSuccess { id ->
            diagnosticId = id
            CrashLogger.log("TV playback slow-start diagnostic uploaded: $id")
        }.onFailure { error ->
            CrashLogger.log("TV playback slow-start diagnostic upload failed: ${error.message}")
        }
    }

    // The failure upload waits 1200 ms, then checks that the same failure text is still current
    // and the file has not loaded since. Transient errors that clear or change within that window
    // are not uploaded. uploadedFailure stops the same text from being uploaded twice for this
    // source.
    LaunchedEffect(player.lastError, openError, sourceUrl) {
        val failure = openError ?: player.lastError
        if (failure.isNullOrBlank() || uploadedFailure == failure) return@LaunchedEffect
        delay(1200)
        if (player.fileLoaded || ((openError ?: player.lastError) != failure)) return@LaunchedEffect
        uploadedFailure = failure
        CrashLogger.log("TV playback failure: ${failure.take(2000)}")
        val diagnosticSnapshot = buildString {
            append(player.diagnosticLogSnapshot())
            streamProxy?.diagnosticSnapshot()?.takeIf { it.isNotBlank() }?.let { proxySnapshot ->
                appendLine()
                appendLine()
                appendLine("===== LOCAL STREAM PROXY =====")
                append(proxySnapshot)
            }
        }
        TvPlaybackDiagnostics.uploadFailure(
            context = context,
            failure = failure,
            sourceUrl = sourceUrl,
            title = title,
            requestHeaders = requestHeaders,
            diagnosticSnapshot = diagnosticSnapshot
        ).onSuccess { id ->
            diagnosticId = id
            CrashLogger.log("TV playback diagnostic uploaded: $id")
        }.onFailure { error ->
            CrashLogger.log("TV playback diagnostic upload failed: ${error.message}")
        }
    }

    // The 80 ms delay lets the play button compose before focus is requested. runCatching absorbs
    // the failure if its requester is not attached yet.
    LaunchedEffect(controlsVisible, menu, player.fileLoaded) {
        if (
            !controlsVisible ||
            menu != TvPlayerMenu.NONE ||
            !player.fileLoaded
        ) {
            return@LaunchedEffect
        }
        delay(80)
        runCatching { playFocusRequester.requestFocus() }
    }

    // Each revealControls call bumps interactionTick, which restarts the 6-second hide timer.
    // Focus then goes back to the root so that key events still arrive.
    LaunchedEffect(
        interactionTick,
        controlsVisible,
        menu,
        player.fileLoaded
    ) {
        if (
            !controlsVisible ||
            menu != TvPlayerMenu.NONE ||
            !player.fileLoaded
        ) {
            return@LaunchedEffect
        }
        delay(6_000)
        controlsVisible = false
        runCatching { rootFocusRequester.requestFocus() }
    }

    // Repeats seeks while a direction is held, speeding up the longer it is held.
    LaunchedEffect(seekingDirection) {
        var holdSteps = 0
        while (seekingDirection != 0) {
            val step = seekStepSeconds(holdSteps)
            player.seekBy(seekingDirection * step)
            // The sign shown is the Unicode minus sign, not a hyphen.
            seekHud = (if (seekingDirection < 0) "\u2212" else "+") + formatSeekLabel(step)
            revealControls()
            holdSteps++
            val delayStep = when {
                holdSteps < 3 -> 380L
                holdSteps < 6 -> 300L
                holdSteps < 10 -> 260L
                else -> 220L
            }
            delay(delayStep)
        }
    }

    // The HUD hides 900 ms after its last change. A new label during a held seek restarts this
    // timer.
    LaunchedEffect(seekHud) {
        if (seekHud == null) return@LaunchedEffect
        delay(900)
        seekHud = null
    }

    val playFocus = playFocusRequester
    // openError takes precedence over the player's error. Once either is set, the loading spinner
    // is replaced by the error panel.
    val showOverlay = controlsVisible && menu == TvPlayerMenu.NONE && player.fileLoaded
    val errorText = openError ?: player.lastError
    val showLoading = !player.fileLoaded && errorText == null

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .onPreviewKeyEvent { event ->
                // Holding left/right while the controls are hidden seeks continuously; releasing stops it.
                val direction = when (event.key) {
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    else -> 0
                }
                when {
                    event.type == KeyEventType.KeyUp -> {
                        if (direction != 0 && seekingDirection != 0) {
                            seekingDirection = 0
                            true
                        } else {
                            false
                        }
                    }
                    // Anything that is not a KeyDown passes through, and so does every key while a
                    // menu is open. The menu then gets normal focus navigation, and Back reaches
                    // BackHandler.
                    event.type != KeyEventType.KeyDown || menu != TvPlayerMenu.NONE -> false
                    event.key == Key.MediaStop -> {
                        closePlayback()
                        true
                    }
                    event.key == Key.MediaPlayPause -> {
                        player.togglePause()
                        revealControls()
                        true
                    }
                    // A held seek starts only while the controls are hidden. When they are
                    // visible, left and right fall to the else branch and move focus between the
                    // buttons.
                    direction != 0 && !controlsVisible && player.fileLoaded -> {
                        seekingDirection = direction
                        true
                    }
                    // When the controls are hidden, the first key press only reveals them and is
                    // consumed. Back is excluded so that it still closes playback.
                    !controlsVisible && event.key != Key.Back -> {
                        revealControls()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
    ) {
        // surfaceReady is set from both factory and update, because the surface may only become
        // valid after the view is created.
        AndroidView(
            factory = { viewContext ->
                MpvSurfaceView(viewContext).also { view ->
                    player.attachSurface(view)
                    if (view.holder.surface?.isValid == true) {
                        surfaceReady = true
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                if (view.holder.surface?.isValid == true) {
                    surfaceReady = true
                }
            }
        )

        if (showLoading) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text("Starting video\u2026", color = Color.White, fontSize = 17.sp)
                if (slowStartUploaded) {
                    Text(
                        "Still loading. You can keep waiting or press Back to choose another source.",
                        color = Color(0xFFD6DBE2),
                        fontSize = 13.sp
                    )
                }
            }
        }

        seekHud?.let { label ->
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xCC121820), RoundedCornerShape(16.dp))
                    .padding(horizontal = 28.dp, vertical = 14.dp),
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
        }

        if (errorText != null) {
            val id = diagnosticId
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xEE121820), RoundedCornerShape(18.dp))
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Playback error", color = Color(0xFFFFA0A0), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(errorText, color = Color.White, fontSize = 15.sp)
                id?.let {
                    Text("Diagnostic ID: $it", color = Color(0xFFCBD2DA), fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retry clears the upload flags so that a repeated failure is reported again.
                    // Resetting playbackStarted while surfaceReady stays true re-runs the start
                    // effect, and that effect clears openError.
                    Button(onClick = {
                        streamProxy?.stop()
                        streamProxy = null
                        player.stop()
                        diagnosticId = null
                        uploadedFailure = null
                        slowStartUploaded = false
                        controlsVisible = false
                        playbackStarted = false
                    }) { Text("Retry") }
                    Button(onClick = ::closePlayback) { Text("Close") }
                }
            }
        }

        if (showOverlay) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x44000000))
            ) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TvPlayerIconButton(onClick = ::closePlayback) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TvPlayerIconButton(
                        modifier = Modifier.size(66.dp),
                        enabled = false,
                        onClick = {
                            player.seekBy(-10)
                            revealControls()
                        }
                    ) {
                        Icon(Icons.Default.Replay10, null, tint = Color.White)
                    }
                    TvPlayerIconButton(
                        selected = true,
                        modifier = Modifier
                            .size(82.dp)
                            .focusRequester(playFocus),
                        onClick = {
                            player.togglePause()
                            revealControls()
                        }
                    ) {
                        Icon(
                            if (player.paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                            if (player.paused) "Play" else "Pause",
                            Modifier.size(44.dp),
                            tint = Color.White
                        )
                    }
                    TvPlayerIconButton(
                        modifier = Modifier.size(66.dp),
                        enabled = false,
                        onClick = {
                            player.seekBy(10)
                            revealControls()
                        }
                    ) {
                        Icon(Icons.Default.Forward10, null, tint = Color.White)
                    }
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xD90B0E14))
                        .padding(horizontal = 42.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Duration is kept at least 1 to avoid dividing by zero, and position is
                    // clamped into range. For example, an unknown duration of 0 gives 1, and the
                    // progress is 0/1 = 0.
                    val durationMs = player.durationMs.coerceAtLeast(1L)
                    val positionMs = player.currentPositionMs.coerceIn(0L, durationMs)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(formatTime(positionMs), color = Color.White, fontSize = 15.sp)
                        Text(formatTime(durationMs), color = Color(0xFFD6DBE2), fontSize = 15.sp)
                    }
                    LinearProgressIndicator(
                        progress = { positionMs.toFloat() / durationMs },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        TvPlayerTextButton(
                            onClick = {
                                menu = TvPlayerMenu.SUBTITLES
                                revealControls()
                            }
                        ) { Text("Subtitles") }
                        TvPlayerTextButton(
                            onClick = {
                                menu = TvPlayerMenu.AUDIO
                                revealControls()
                            }
                        ) { Text("Audio") }
                        TvPlayerTextButton(
                            onClick = {
                                menu = TvPlayerMenu.DISPLAY
                                revealControls()
                            }
                        ) { Text("Display") }
                    }
                }
            }
        }

        if (menu != TvPlayerMenu.NONE) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x88000000))
            ) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .widthIn(420.dp, 680.dp)
                        .background(Color(0xF51A1A1A), RoundedCornerShape(20.dp))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = when (menu) {
                            TvPlayerMenu.SUBTITLES -> "Subtitles"
                            TvPlayerMenu.AUDIO -> "Audio"
                            TvPlayerMenu.DISPLAY -> "Display"
                            // This branch is never shown, because the panel only exists while a
                            // menu is open. It is there to make the when exhaustive.
                            TvPlayerMenu.NONE -> ""
                        },
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("Press Back to close", color = Color(0xFFD6DBE2), fontSize = 13.sp)
                    when (menu) {
                        TvPlayerMenu.SUBTITLES -> {
                            TvPlayerTextButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    player.subtitlesOff()
                                    selectedSubtitle = -1
                                    menu = TvPlayerMenu.NONE
                                    revealControls()
                                }
                            ) { Text("Off") }
                            // Only the first 12 subtitles are listed. selectedSubtitle is an index
                            // into that list, with -1 meaning off.
                            subtitles.take(12).forEachIndexed { index, subtitle ->
                                TvPlayerTextButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    selected = index == selectedSubtitle,
                                    onClick = {
                                        player.selectSubtitle(subtitle)
                                        selectedSubtitle = index
                                        menu = TvPlayerMenu.NONE
                                        revealControls()
                                    }
                                ) {
                                    Text(
                                        (if (index == selectedSubtitle) "\u2713 " else "") +
                                            (subtitle.lang ?: "Subtitle ${index + 1}")
                                    )
                                }
                            }
                            if (subtitles.isEmpty()) {
                                Text("No subtitles available for this source.", color = Color(0xFFD6DBE2))
                            }
                        }
                        TvPlayerMenu.AUDIO -> {
                            Text("Current track: ${player.audioTrackLabel}", color = Color(0xFFD6DBE2))
                            TvPlayerTextButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    player.cycleAudio()
                                    revealControls()
                                }
                            ) { Text("Next audio track") }
                        }
                        TvPlayerMenu.DISPLAY -> {
                            Text("Aspect: ${player.aspectLabel}", color = Color(0xFFD6DBE2))
                            TvPlayerTextButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    player.cycleAspect()
                                    revealControls()
                                }
                            ) { Text("Change aspect") }
                        }
                        TvPlayerMenu.NONE -> Unit
                    }
                }
            }
        }
    }
}
