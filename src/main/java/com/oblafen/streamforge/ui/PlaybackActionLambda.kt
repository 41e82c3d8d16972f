/*
 * Packages a playback request as a no-argument function. It captures the input, start position,
 * cast flag, both controllers and the shared position state. Each call passes them unchanged to
 * handlePlaybackAction and returns its result.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableLongState
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.player.MpvController

class PlaybackActionLambda(
    private val input: String,
    private val startPosition: Long,
    private val useCast: Boolean,
    private val castController: CastPlaybackController,
    private val mpvController: MpvController,
    private val positionState: MutableLongState
) : Function0<Any> {
    override fun invoke(): Any {
        return handlePlaybackAction(this.input, this.startPosition, this.useCast, this.castController, this.mpvController, this.positionState)
    }
}
