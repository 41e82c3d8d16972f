/*
 * Holds one captured frame, or a note explaining why none is available.
 */
package com.oblafen.streamforge.player

data class PlayerFrameContext(
    val base64: String = "",
    val mimeType: String = "image/jpeg",
    val available: Boolean = false,
    val note: String = "Current video frame was unavailable.",
)
