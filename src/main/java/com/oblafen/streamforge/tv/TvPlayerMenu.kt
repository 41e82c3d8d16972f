/*
 * Which player menu is open; NONE lets playback keys act.
 */
package com.oblafen.streamforge.tv

internal enum class TvPlayerMenu {
    NONE,
    SUBTITLES,
    AUDIO,
    DISPLAY
}
