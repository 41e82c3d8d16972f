package com.oblafen.streamforge.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.playback.LocalStreamProxy
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.player.MpvSurfaceView
import com.oblafen.streamforge.stremio.StremioSubtitle

private val PlayerPanel = Color(0xFF2B3550)
private val PlayerAccent = Color(0xFFC50810)
private val PlayerFocusFill = Color(0xFF44516A)
private val PlayerFocusOutline = Color.White

private fun closePlayback(
    onClose: () -> Unit,
    controller: MpvController,
    streamProxyState: MutableState<LocalStreamProxy?>,
) {
    // onClose runs before mpv and the proxy are stopped. The proxy is stopped before its reference
    // is cleared, and a later call finds null and skips the stop.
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
        // This counter goes up on every reveal, even when the controls are already visible, so a
        // repeated reveal still changes observable state.
        revealCountState.intValue += 1
    }
}

/**
 * Because this is a getter, each read builds a new lambda.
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
            // With a menu open, Back only closes the menu and re-reveals controls. Playback is
            // closed only by a Back press when no menu is open.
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

private val createSurfaceView
    get() = { controller: MpvController,
              surfaceTapped: MutableState<Boolean>,
              context: Context ->
        MpvSurfaceView(context, controller) {
            surfaceTapped.value = true
        }.apply {
            // This keeps the video surface out of focus in both key and touch mode, so it cannot
            // take focus from the controls. Taps still arrive through the callback.
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

/**
 * This stops mpv and the proxy, clears track choices and menus, and hides the controls. The stream
 * URL is left unchanged.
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

@Composable
private fun TvPlayerIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    focusable: Boolean = true,
    content: @Composable () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Compose clamps the corner radius to half the smaller side, so 999.dp always gives a fully
    // rounded pill or circle.
    val shape = RoundedCornerShape(999.dp)

    IconButton(
        onClick = onClick,
        modifier = modifier
            .focusProperties { canFocus = focusable }
            .onFocusChanged { focused = it.isFocused }
            .background(
                color = when {
                    // Focus wins over selection, so a focused selected button shows the focus fill
                    // rather than the accent.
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
