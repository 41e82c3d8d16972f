/*
 * Lists resolution choices, from ALL down to SD, each paired with a display label.
 */
package com.oblafen.streamforge.tv

enum class TvResolutionFilter(val label: String) {
    ALL("All"), FOUR_K("4K"), FULL_HD("1080p"), HD("720p"), SD("SD"),
}
