/*
 * Turns Compose key events during TV playback into player calls and writes to the shared state
 * objects passed in. A KeyUp of a left/right key clears the seeking direction. On KeyDown, back
 * and stop are handled first, even while a menu is open. Every other key is left unhandled while a
 * menu is open. Otherwise the handler sets the seeking direction to -1 or 1, toggles pause, or
 * reveals hidden controls.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.oblafen.streamforge.playback.LocalStreamProxy
import com.oblafen.streamforge.player.MpvController

internal class TvPlaybackStageKeyHandler(
    private val player: MpvController,
    private val seekingDirectionState: MutableIntState,
    private val menuState: MutableState<TvPlayerMenu>,
    private val openErrorState: MutableState<String>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val interactionTickState: MutableIntState,
    private val onClose: () -> Unit,
    private val streamProxyState: MutableState<LocalStreamProxy?>
) : (KeyEvent) -> Boolean {
    /**
     * Returns true when the event is consumed and false when other handlers should receive it.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val keyCode = event.nativeKeyEvent.keyCode
        var handled = false
        if (event.type == KeyEventType.KeyUp) {
            // Releasing a left/right key (21/22 are the D-pad codes) ends continuous seeking.
            if (keyCode != 21 && keyCode != 22 && event.key != Key.DirectionLeft && event.key != Key.DirectionRight) {
                return false
            }
            // Any left/right release resets the direction to 0, even when no seek was in progress.
            seekingDirectionState.intValue = 0
            return true
        }
        // Event types other than KeyUp and KeyDown are never consumed.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // 4 is the back key: it closes an open menu first, otherwise the playback.
        if (keyCode == 4) {
            if (menuState.value != TvPlayerMenu.NONE) {
                menuState.value = TvPlayerMenu.NONE
                revealControls(player, openErrorState, controlsVisibleState, interactionTickState)
            } else {
                closePlayback(onClose, player, streamProxyState)
            }
            return true
        }
        // 86 is the media stop key.
        if (keyCode == 86) {
            closePlayback(onClose, player, streamProxyState)
            return true
        }
        // While a menu is open, the remaining keys return false so the menu can handle them.
        if (menuState.value != TvPlayerMenu.NONE) {
            return false
        }
        val key = event.key
        if (key == Key.MediaPlayPause || key == Key.Spacebar) {
            if (player.fileLoaded) {
                player.togglePause()
                revealControls(player, openErrorState, controlsVisibleState, interactionTickState)
            }
            // Play/pause is consumed even without a loaded file, in which case it does nothing.
            handled = true
        } else if (key == Key.DirectionLeft) {
            // Without a loaded file, left/right are still consumed but the seeking direction is
            // left unchanged.
            if (!player.fileLoaded) {
                return true
            }
            // A held key repeats KeyDown; this check leaves the value at -1 instead of writing it
            // again on every repeat.
            if (seekingDirectionState.intValue != -1) {
                seekingDirectionState.intValue = -1
            }
            handled = true
        } else if (key == Key.DirectionRight) {
            if (!player.fileLoaded) {
                return true
            }
            if (seekingDirectionState.intValue != 1) {
                seekingDirectionState.intValue = 1
            }
            handled = true
        } else if (key == Key.DirectionUp || key == Key.DirectionDown) {
            // Up/Down are consumed only when they reveal hidden controls; with the controls
            // already visible they return false.
            if (!controlsVisibleState.value && player.fileLoaded) {
                revealControls(player, openErrorState, controlsVisibleState, interactionTickState)
                handled = true
            }
        } else if (key == Key.Enter || key == Key.NumPadEnter) {
            if (!controlsVisibleState.value && player.fileLoaded) {
                revealControls(player, openErrorState, controlsVisibleState, interactionTickState)
                handled = true
            }
        } else if (!controlsVisibleState.value && player.fileLoaded && keyCode == 23) {
            // 23 is the D-pad center key.
            revealControls(player, openErrorState, controlsVisibleState, interactionTickState)
            handled = true
        }
        // This is false only for up, down, enter or center when no reveal happened, and for
        // unmatched keys.
        return handled
    }
}
