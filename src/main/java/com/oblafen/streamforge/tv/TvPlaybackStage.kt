/*
 * Runs a full-screen TV video player in Compose on top of an MpvController. Once the mpv surface
 * is ready, or after a 1.5 s fallback, a keyed effect starts playback. Local URLs go straight to
 * mpv. Remote ones go through a LocalStreamProxy, and mpv opens the proxy's URL instead. Further
 * effects watch the file-loaded and error state: they reveal and auto-hide the controls, move
 * focus, and upload a diagnostic after a failure or a 45 s stall. A preview key handler on the
 * root box turns held left/right into accelerating seeks. The overlay and menus call player
 * methods and restart the auto-hide timer through revealControls.
 */
package com.oblafen.streamforge.tv

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared by the two button composables. The panel fill is the resting colour, the accent marks a
 * selected button, and the focus fill and outline mark the button holding D-pad focus.
 */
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
    // Captured here because the diagnostic upload effects need a Context and cannot read a
    // composition local themselves.
    val context = LocalContext.current
    // State remembered with sourceUrl as a key resets when the source changes. menu and the
    // seek state are not keyed, so they carry over.
    val surfaceReadyState = remember(sourceUrl) { mutableStateOf(false) }
    // The State object itself is kept so that createSurfaceView can write the flag from the view's
    // callback. The delegate below lets the composable read and write the same flag.
    var surfaceReady by surfaceReadyState
    var playbackStarted by remember(sourceUrl) { mutableStateOf(false) }
    // Bumped only by Retry; it is one of the start effect's keys, so each increment runs the start
    // sequence again.
    var startAttempt by remember(sourceUrl) { mutableIntStateOf(0) }
    // Holds the text of the last failure uploaded, so that the same message is reported only once
    // per source until Retry clears it.
    var uploadedFailure by remember(sourceUrl) { mutableStateOf<String?>(null) }
    var slowStartUploaded by remember(sourceUrl) { mutableStateOf(false) }
    var diagnosticId by remember(sourceUrl) { mutableStateOf<String?>(null) }
    // Holds the proxy currently feeding mpv. It is stopped on close, on Retry, on source change
    // and before a newer proxy replaces it.
    var streamProxy by remember(sourceUrl) { mutableStateOf<LocalStreamProxy?>(null) }
    var controlsVisible by remember(sourceUrl) { mutableStateOf(false) }
    var openError by remember(sourceUrl) { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(TvPlayerMenu.NONE) }
    // Index into the shown subtitle list; -1 means subtitles are off. It resets to -1 when the
    // source changes.
    var selectedSubtitle by remember(sourceUrl) { mutableIntStateOf(-1) }
    // Each revealControls call increments this counter. It keys the auto-hide effect, so every
    // interaction restarts the 6 s timer.
    var interactionTick by remember { mutableIntStateOf(0) }
    // The held seek direction: -1 for left, 1 for right, 0 when not seeking. Changing it restarts
    // the repeat-seek loop.
    var seekingDirection by remember { mutableIntStateOf(0) }
    // Label such as "+30s" shown briefly in the centre. Null hides it.
    var seekHud by remember { mutableStateOf<String?>(null) }
    // The root requester focuses the outer Box, so its preview key handler has a focused target
    // while no control is shown.
    val rootFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }

    // Does nothing until mpv reports the file loaded, and nothing while an open error is shown.
    // Otherwise it shows the controls and bumps the tick so the hide timer starts over.
    fun revealControls() {
        if (!player.fileLoaded || openError != null) return
        controlsVisible = true
        interactionTick++
    }

    // onClose runs first, while the player still holds the position reached (stop() clears it), so
    // the progress is saved; then the proxy and the player are stopped, so nothing keeps streaming.
    fun closePlayback() {
        onClose()
        streamProxy?.stop()
        player.stop()
    }

    // Back first closes an open menu and returns to the controls. Only a Back with no menu open
    // leaves playback. The root key handler returns false for Back, so the key reaches this
    // handler.
    BackHandler {
        if (menu != TvPlayerMenu.NONE) {
            menu = TvPlayerMenu.NONE
            revealControls()
        } else {
            closePlayback()
        }
    }

    // Runs once on first composition, so keys reach the root handler before any control exists.
    LaunchedEffect(Unit) {
        rootFocusRequester.requestFocus()
    }

    // Runs when sourceUrl changes or the stage leaves composition. Stopping the proxy here covers
    // exits that bypass closePlayback. Clearing the state keeps a stale proxy from being stopped
    // again or snapshotted later.
    DisposableEffect(sourceUrl) {
        onDispose {
            streamProxy?.stop()
            streamProxy = null
        }
    }

    // Keyed on the start attempt so that Retry, which also sets playbackStarted back to false,
    // runs this start sequence again. Setting the flag here changes no key, so the start in
    // progress is not cancelled at its first suspension; the guard still stops a second load.
    // The guard reads the surface state this run was keyed with: a surface that became ready
    // after composition re-keys the effect, which would cancel a start begun on the newer value.
    val surfaceReadyKey = surfaceReady
    LaunchedEffect(surfaceReadyKey, sourceUrl, requestHeaders, startAttempt) {
        if (!surfaceReadyKey || playbackStarted) return@LaunchedEffect
        playbackStarted = true
        diagnosticId = null
        openError = null
        CrashLogger.log("TV playback start: title=${title.take(100)}, resumeMs=$resumePositionMs, headers=${requestHeaders.keys.joinToString()}")
        // Plain substring checks: any URL mentioning the loopback address or "localhost" anywhere
        // is opened directly, with no extra headers.
        if (
            sourceUrl.contains("127.0.0.1") ||
            sourceUrl.contains("localhost", ignoreCase = true)
        ) {
            CrashLogger.log("TV playback using direct local stream URL")
            player.load(sourceUrl, resumePositionMs, emptyMap())
        } else {
            // Remote streams are served through the local stream proxy instead of being opened by mpv directly.
            var startedProxy: LocalStreamProxy? = null
            // Proxy setup, the upstream probe and the server start run on the IO dispatcher. Any
            // exception becomes a Triple with a null URL and the error text, so the code below
            // takes one path for every outcome.
            val (proxy, proxyUrl, proxyStartError) = try {
                withContext(Dispatchers.IO) {
                    val proxy = LocalStreamProxy(sourceUrl, requestHeaders)
                    // Recorded outside the runCatching, so the catch below can still stop a proxy
                    // that was built before the coroutine was cancelled.
                    startedProxy = proxy
                    runCatching<Triple<LocalStreamProxy, String?, String?>> {
                        proxy.probeUpstreamAsync()
                        // startProxy returns the local URL, or null if the server did not start.
                        // lastFailure carries any probe message even when the server started.
                        Triple(proxy, proxy.startProxy(), proxy.lastFailure)
                    }.getOrElse { error ->
                        Triple(proxy, null, error.message ?: error.javaClass.simpleName)
                    }
                }
            } catch (e: CancellationException) {
                startedProxy?.stop()
                throw e
            }
            if (proxyUrl != null) {
                val probeFailure = proxy.lastFailure
                // A probe failure only aborts when it matches a fatal pattern, such as "HTTP 404"
                // or a host-resolution error. Other probe messages are logged as warnings, and
                // playback goes ahead through the proxy.
                if (probeFailure != null && isFatalTvStreamProxyProbe(probeFailure)) {
                    CrashLogger.log("TV stream proxy probe failed: $probeFailure")
                    openError = humanizeTvStreamProxyFailure(probeFailure)
                    proxy.stop()
                    return@LaunchedEffect
                }
                // Any earlier proxy is stopped before the new one is stored, so only one proxy
                // stays in state.
                streamProxy?.stop()
                streamProxy = proxy
                if (probeFailure != null) {
                    CrashLogger.log("TV stream proxy probe warning: $probeFailure")
                }
                CrashLogger.log("TV playback using localhost stream proxy")
                // The request headers went to the proxy's constructor, so mpv gets the local URL
                // with an empty header map.
                player.load(proxyUrl, resumePositionMs, emptyMap())
            } else {
                // With no proxy URL, playback does not fall back to a direct mpv load. The proxy
                // is stopped and a fixed error message is shown instead.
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
        // Gives the surface 1.5 s to report ready. Setting surfaceReady afterwards changes a key
        // of the start effect, which then runs with the flag true.
        delay(1500)
        if (!surfaceReady && !playbackStarted) {
            CrashLogger.log("TV surfaceReady timeout — forcing playback start")
            surfaceReady = true
        }
    }

    // Keyed on the loaded flag, so the first frame's load clears any slow-start diagnostic id and
    // shows the controls once per load.
    LaunchedEffect(player.fileLoaded, sourceUrl) {
        if (player.fileLoaded) {
            diagnosticId = null
            CrashLogger.log("TV playback FILE_LOADED: title=${title.take(100)}")
            revealControls()
        }
    }

    // Arms a 45 s watchdog once a start has begun. It is cancelled when the file loads or the
    // source changes, because those are keys.
    LaunchedEffect(player.fileLoaded, sourceUrl, playbackStarted) {
        if (!playbackStarted || player.fileLoaded) return@LaunchedEffect
        delay(45_000)
        // After the wait, any load, error or earlier upload means there is nothing to report.
        // Because slowStartUploaded is set before uploading, at most one slow-start report is sent
        // per source until Retry.
        if (
            player.fileLoaded ||
            player.lastError != null ||
            openError != null ||
            slowStartUploaded
        ) return@LaunchedEffect
        slowStartUploaded = true
        CrashLogger.log("TV playback slow start diagnostic")
        // The mpv log comes first. A non-blank proxy snapshot is appended after a blank line and a
        // header, so both logs go into one upload.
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
            error = "Playback is still loading after 45 seconds.",
            streamUrl = sourceUrl,
            sourceName = title,
            requestHeaders = requestHeaders,
            mpvLog = diagnosticSnapshot
        ).onSuccess { id ->
            diagnosticId = id
            CrashLogger.log("TV playback slow-start diagnostic uploaded: $id")
        }.onFailure { error ->
            CrashLogger.log("TV playback slow-start diagnostic upload failed: ${error.message}")
        }
    }

    LaunchedEffect(player.lastError, openError, sourceUrl) {
        // An open error from the start sequence takes priority over mpv's own lastError.
        val failure = openError ?: player.lastError
        if (failure.isNullOrBlank() || uploadedFailure == failure) return@LaunchedEffect
        // Waits 1.2 s before reporting, so a brief error that is followed by a successful load is
        // not uploaded.
        delay(1200)
        // Skips the upload if the file loaded during the wait or the effective failure text
        // changed. Storing the text before the upload means a re-run with the same text returns at
        // the early check.
        if (player.fileLoaded || ((openError ?: player.lastError) != failure)) return@LaunchedEffect
        uploadedFailure = failure
        CrashLogger.log("TV playback failure: ${failure.take(2000)}")
        // Built the same way as the slow-start report, so both uploads carry the mpv log plus any
        // proxy snapshot.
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
            error = failure,
            streamUrl = sourceUrl,
            sourceName = title,
            requestHeaders = requestHeaders,
            mpvLog = diagnosticSnapshot
        ).onSuccess { id ->
            diagnosticId = id
            CrashLogger.log("TV playback diagnostic uploaded: $id")
        }.onFailure { error ->
            CrashLogger.log("TV playback diagnostic upload failed: ${error.message}")
        }
    }

    // Moves focus onto play/pause whenever the overlay becomes shown; the overlay composes under
    // the same three conditions.
    LaunchedEffect(controlsVisible, menu, player.fileLoaded) {
        if (
            !controlsVisible ||
            menu != TvPlayerMenu.NONE ||
            !player.fileLoaded
        ) {
            return@LaunchedEffect
        }
        // The short delay gives the overlay a frame to attach the play button's requester.
        // runCatching absorbs the exception requestFocus throws if that requester is not attached
        // yet.
        delay(80)
        runCatching { playFocusRequester.requestFocus() }
    }

    LaunchedEffect(
        interactionTick,
        controlsVisible,
        menu,
        player.fileLoaded
    ) {
        // The timer only runs while the plain overlay is shown. Opening a menu or losing the
        // loaded state cancels it, and reopening restarts it.
        if (
            !controlsVisible ||
            menu != TvPlayerMenu.NONE ||
            !player.fileLoaded
        ) {
            return@LaunchedEffect
        }
        delay(6_000)
        // Focus goes back to the root Box, because the play button that held focus leaves
        // composition with the overlay.
        controlsVisible = false
        runCatching { rootFocusRequester.requestFocus() }
    }

    // Repeats seeks while a direction is held, speeding up the longer it is held.
    LaunchedEffect(seekingDirection) {
        // Counts repeats in this hold. Because the effect restarts when the direction changes,
        // reversing direction starts again from the smallest step.
        var holdSteps = 0
        while (seekingDirection != 0) {
            val step = seekStepSeconds(holdSteps)
            // Example: holding right seeks +10 s three times at 380 ms intervals, then +30 s steps
            // from the fourth repeat, +60 s from the seventh and +300 s from the eleventh.
            player.seekBy(seekingDirection * step)
            seekHud = (if (seekingDirection < 0) "\u2212" else "+") + formatSeekLabel(step)
            // Revealing also bumps the hide timer, so the controls stay up while the seek is held.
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

    LaunchedEffect(seekHud) {
        if (seekHud == null) return@LaunchedEffect
        // Any new label restarts this 900 ms timer, so the HUD clears 900 ms after the last label
        // change.
        delay(900)
        seekHud = null
    }

    val playFocus = playFocusRequester
    // The controls overlay only shows when no menu is open and a file has loaded. A menu replaces
    // the controls rather than stacking on them.
    val showOverlay = controlsVisible && menu == TvPlayerMenu.NONE && player.fileLoaded
    val errorText = openError ?: player.lastError
    // Loading and error views exclude each other: any error text hides the spinner.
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
                    // Key-up for left or right ends a hold even after the seek loop has revealed
                    // the controls. Other key-ups are passed on.
                    event.type == KeyEventType.KeyUp -> {
                        if (direction != 0 && seekingDirection != 0) {
                            seekingDirection = 0
                            true
                        } else {
                            false
                        }
                    }
                    // Only key-down events are handled beyond this point. While a menu is open
                    // every key is passed on, so the menu buttons get D-pad navigation.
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
                    // Repeated key-downs during a hold set the same value, which does not restart
                    // the seek loop. Once the controls are visible, left and right go to normal
                    // focus navigation instead.
                    direction != 0 && !controlsVisible && player.fileLoaded -> {
                        seekingDirection = direction
                        true
                    }
                    // With the controls hidden, the first other key press only reveals them and is
                    // consumed. Back is excluded so the BackHandler still sees it.
                    !controlsVisible && event.key != Key.Back -> {
                        revealControls()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
    ) {
        // The factory and update both mark the surface ready if its holder already has a valid
        // surface. The callback from createSurfaceView covers a surface that becomes valid later.
        AndroidView(
            factory = { viewContext ->
                createSurfaceView(player, surfaceReadyState, viewContext).also { view ->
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
                // Appears only after the 45 s slow-start report has been sent for this source.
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

        // Shown for an open error or any mpv error, even over a loaded file.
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
                // The id appears only after a diagnostic upload has succeeded.
                id?.let {
                    Text("Diagnostic ID: $it", color = Color(0xFFCBD2DA), fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retry clears the upload flags so that a repeated failure is reported again.
                    // A new start attempt with playbackStarted reset, while surfaceReady stays
                    // true, re-runs the start effect, and that effect clears openError.
                    Button(onClick = {
                        streamProxy?.stop()
                        streamProxy = null
                        player.stop()
                        diagnosticId = null
                        uploadedFailure = null
                        slowStartUploaded = false
                        controlsVisible = false
                        playbackStarted = false
                        startAttempt++
                    }) { Text("Retry") }
                    // Close uses the same order as Back: save progress, then stop the proxy and
                    // the player.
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
                    // Rewind and forward have canFocus turned off, so they cannot take D-pad
                    // focus. Each press moves exactly 10 s.
                    TvPlayerIconButton(
                        modifier = Modifier.size(66.dp),
                        focusable = false,
                        onClick = {
                            player.seekBy(-10)
                            revealControls()
                        }
                    ) {
                        Icon(Icons.Default.Replay10, null, tint = Color.White)
                    }
                    // Always drawn in the selected style, and the target of the focus effect when
                    // the overlay appears.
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
                        // The icon and its description come from player.paused, so they show the
                        // action a press would take.
                        Icon(
                            if (player.paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                            if (player.paused) "Play" else "Pause",
                            Modifier.size(44.dp),
                            tint = Color.White
                        )
                    }
                    TvPlayerIconButton(
                        modifier = Modifier.size(66.dp),
                        focusable = false,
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
                    // The duration is clamped to at least 1 ms so the progress division cannot
                    // divide by zero. With duration 0 the bar shows 0 or full, and the label reads
                    // 00:00.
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
                        // Each button opens its menu by setting menu, which hides this overlay and
                        // shows the menu box instead.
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
                            TvPlayerMenu.NONE -> ""
                        },
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("Press Back to close", color = Color(0xFFD6DBE2), fontSize = 13.sp)
                    // The when covers every TvPlayerMenu value, so adding a new value requires a
                    // branch here and in the title above.
                    when (menu) {
                        TvPlayerMenu.SUBTITLES -> {
                            // Turns subtitles off in mpv, clears the check mark and closes the
                            // menu.
                            TvPlayerTextButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    player.subtitlesOff()
                                    selectedSubtitle = -1
                                    menu = TvPlayerMenu.NONE
                                    revealControls()
                                }
                            ) { Text("Off") }
                            // Only the first 12 subtitles are listed. Example: with 20 entries,
                            // indices 0 to 11 are shown, and selectedSubtitle stays an index into
                            // that list.
                            subtitles.take(12).forEachIndexed { index, subtitle ->
                                TvPlayerTextButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    selected = index == selectedSubtitle,
                                    onClick = {
                                        player.addAndSelectSubtitle(subtitle.url, subtitle.language, subtitle.language)
                                        selectedSubtitle = index
                                        menu = TvPlayerMenu.NONE
                                        revealControls()
                                    }
                                ) {
                                    Text(
                                        (if (index == selectedSubtitle) "\u2713 " else "") +
                                            subtitle.language
                                    )
                                }
                            }
                            if (subtitles.isEmpty()) {
                                Text("No subtitles available for this source.", color = Color(0xFFD6DBE2))
                            }
                        }
                        TvPlayerMenu.AUDIO -> {
                            // The label is read from the player at composition, so it updates only
                            // when that player state triggers recomposition.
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

/**
 * Order differs from the composable's own closePlayback: the controller is stopped before the
 * proxy. The proxy state is then cleared so later code does not stop it twice.
 */
private fun closePlayback(
    onClose: () -> Unit,
    controller: MpvController,
    streamProxyState: MutableState<LocalStreamProxy?>,
) {
    onClose()
    controller.stop()
    streamProxyState.value?.stop()
    streamProxyState.value = null
}

// Controls are only shown once something has been loaded, has failed, or a stream is set.
private fun revealControls(
    controller: MpvController,
    streamUrlState: MutableState<String?>,
    controlsVisibleState: MutableState<Boolean>,
    revealCountState: MutableIntState,
) {
    if (controller.fileLoaded || controller.lastError != null || streamUrlState.value != null) {
        controlsVisibleState.value = true
        // The counter rises on every successful reveal, so callers keyed on it see each reveal
        // even when the controls were already visible.
        revealCountState.intValue += 1
    }
}

/**
 * Each access to this property builds a new lambda. An open menu is closed and the controls
 * revealed; otherwise playback is closed. Unit is the explicit result.
 */
private val handleBackPress
    get() = { activeMenuState: MutableState<TvPlayerMenu>,
              controller: MpvController,
              streamUrlState: MutableState<String?>,
              controlsVisibleState: MutableState<Boolean>,
              revealCountState: MutableIntState,
              onClose: () -> Unit,
              streamProxyState: MutableState<LocalStreamProxy?> ->
        when {
            activeMenuState.value != TvPlayerMenu.NONE -> {
                activeMenuState.value = TvPlayerMenu.NONE
                revealControls(
                    controller = controller,
                    streamUrlState = streamUrlState,
                    controlsVisibleState = controlsVisibleState,
                    revealCountState = revealCountState,
                )
            }

            else -> closePlayback(
                onClose = onClose,
                controller = controller,
                streamProxyState = streamProxyState,
            )
        }
        Unit
    }

/**
 * The callback given to MpvSurfaceView sets the passed state to true. TvPlaybackStage passes its
 * surface-ready state, so that callback flips the flag the start effect is keyed on. The view
 * cannot take focus, so D-pad keys stay with the Compose tree.
 */
private val createSurfaceView
    get() = { controller: MpvController,
              surfaceTapped: MutableState<Boolean>,
              context: Context ->
        MpvSurfaceView(context, controller) {
            surfaceTapped.value = true
        }.apply {
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

/**
 * Stops the controller and any proxy, then clears the stored proxy, both selections, both menu
 * flags and the controls flag.
 */
private val resetPlayback
    get() = { controller: MpvController,
              streamProxyState: MutableState<LocalStreamProxy?>,
              selectedAudioState: MutableState<String?>,
              selectedSubtitleState: MutableState<String?>,
              tvMenuOpenState: MutableState<Boolean>,
              subtitleMenuOpenState: MutableState<Boolean>,
              controlsVisibleState: MutableState<Boolean> ->
        controller.stop()
        streamProxyState.value?.stop()
        streamProxyState.value = null

        selectedAudioState.value = null
        selectedSubtitleState.value = null
        tvMenuOpenState.value = false
        subtitleMenuOpenState.value = false
        controlsVisibleState.value = false
        Unit
    }

/**
 * Opens the subtitle menu and then reveals the controls, subject to the rule revealControls
 * applies.
 */
private val openSubtitleMenu
    get() = { activeMenuState: MutableState<TvPlayerMenu>,
              controller: MpvController,
              streamUrlState: MutableState<String?>,
              controlsVisibleState: MutableState<Boolean>,
              revealCountState: MutableIntState ->
        activeMenuState.value = TvPlayerMenu.SUBTITLES
        revealControls(
            controller = controller,
            streamUrlState = streamUrlState,
            controlsVisibleState = controlsVisibleState,
            revealCountState = revealCountState,
        )
        Unit
    }

/**
 * Records the chosen index before the controller call, then closes the menu and reveals the
 * controls.
 */
private val chooseSubtitle
    get() = { index: Int,
              controller: MpvController,
              subtitle: StremioSubtitle,
              subtitleIndexState: MutableIntState,
              activeMenuState: MutableState<TvPlayerMenu>,
              streamUrlState: MutableState<String?>,
              controlsVisibleState: MutableState<Boolean>,
              revealCountState: MutableIntState ->
        subtitleIndexState.intValue = index
        controller.addAndSelectSubtitle(subtitle.url, subtitle.language, subtitle.language)
        activeMenuState.value = TvPlayerMenu.NONE
        revealControls(
            controller = controller,
            streamUrlState = streamUrlState,
            controlsVisibleState = controlsVisibleState,
            revealCountState = revealCountState,
        )
        Unit
    }

/**
 * A pill-shaped icon button. Focus wins over selection for the fill colour. Only focus draws a
 * visible outline: 4 dp white when focused, otherwise a transparent 2 dp stroke.
 */
@Composable
private fun TvPlayerIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    focusable: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Tracked locally from onFocusChanged, so the colours follow D-pad focus rather than pressed
    // state.
    var focused by remember { mutableStateOf(false) }
    // A 999 dp corner radius exceeds any button size used here, so the corners clamp and the shape
    // becomes a pill or circle.
    val shape = RoundedCornerShape(999.dp)

    IconButton(
        onClick = onClick,
        modifier = modifier
            .focusProperties { canFocus = focusable }
            .onFocusChanged { focused = it.isFocused }
            .background(
                color = when {
                    focused -> PlayerFocusFill
                    selected -> PlayerAccent
                    else -> PlayerPanel
                },
                shape = shape,
            )
            .border(
                border = BorderStroke(
                    width = if (focused) 4.dp else 2.dp,
                    color = if (focused) PlayerFocusOutline else Color.Transparent,
                ),
                shape = shape,
            ),
        content = { content() },
    )
}

/**
 * A Material Button styled for D-pad use. The border shows focus (4 dp white) or selection (2 dp
 * accent). The container takes the focus fill when focused and the accent colour otherwise.
 */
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
                    focused -> BorderStroke(4.dp, PlayerFocusOutline)
                    selected -> BorderStroke(2.dp, PlayerAccent)
                    else -> BorderStroke(1.dp, Color.Transparent)
                },
                shape = shape,
            ),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                focused -> PlayerFocusFill
                selected -> PlayerAccent
                else -> PlayerAccent
            },
            contentColor = Color.White,
        ),
        content = content,
    )
}

/**
 * Negative input clamps to zero. Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min, 5 s and
 * "1:02:05"; 65,000 ms gives "01:05".
 */
private fun formatTime(valueMs: Long): String {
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
 * Whole minutes from 60 s up are shown in minutes. Examples: 10 gives "10s", 60 gives "1m", 300
 * gives "5m", 90 gives "90s".
 */
private fun formatSeekLabel(seconds: Int): String =
    if (seconds < 60 || seconds % 60 != 0) "${seconds}s" else "${seconds / 60}m"

/**
 * Whether a stream proxy probe message points to an HTTP, host-resolution,
 * TLS or open failure that playback cannot recover from.
 */
private fun isFatalTvStreamProxyProbe(message: String): Boolean {
    // Matching is done on lowercase substrings. Example: "HTTP 404 Not Found" contains "http 4",
    // so it is fatal; a message matching none of these is only a warning.
    val normalized = message.lowercase()
    return normalized.contains("http 4") ||
        normalized.contains("http 5") ||
        normalized.contains("failed_opening") ||
        normalized.contains("failed-opening") ||
        normalized.contains("unknownhost") ||
        normalized.contains("unable to resolve") ||
        normalized.contains("sslhandshake") ||
        normalized.contains("certificate")
}

/**
 * Branch order matters: an opening failure is checked before any HTTP status. Example: "HTTP 410"
 * matches no specific branch and becomes "Could not open this stream (HTTP 410)."
 */
private fun humanizeTvStreamProxyFailure(message: String): String {
    val normalized = message.lowercase()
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
    // Steps 0 to 2 seek 10 s, 3 to 5 seek 30 s, 6 to 9 seek 60 s, and from step 10 on each seek
    // moves 300 s.
    stepIndex < 3 -> 10
    stepIndex < 6 -> 30
    stepIndex < 10 -> 60
    else -> 300
}
