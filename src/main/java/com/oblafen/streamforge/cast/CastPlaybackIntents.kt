/*
 * Holds the action strings and open-player extra key for cast playback intents, plus the
 * notification status line.
 */
package com.oblafen.streamforge.cast

object CastPlaybackIntents {
    const val ACTION_TOGGLE = "com.oblafen.streamforge.cast.TOGGLE"
    const val ACTION_STOP = "com.oblafen.streamforge.cast.STOP"
    const val ACTION_SEEK_BACK = "com.oblafen.streamforge.cast.SEEK_BACK"
    const val ACTION_SEEK_FORWARD = "com.oblafen.streamforge.cast.SEEK_FORWARD"
    const val ACTION_START = "com.oblafen.streamforge.cast.START"
    const val EXTRA_OPEN_PLAYER = "open_cast_player"

    fun notificationText(deviceName: String?, paused: Boolean): String {
        // A null or blank device name becomes empty, giving text such as "Paused on ".
        val device = deviceName?.takeIf { it.isNotBlank() }.orEmpty()
        return if (paused) "Paused on $device" else "Playing on $device"
    }
}
