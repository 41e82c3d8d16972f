/*
 * Pairs a possibly null player with an optional error message from opening.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.player.MpvController

internal data class RememberedMpvPlayer(
    val player: MpvController?,
    val openError: String? = null
)
