/*
 * Sort modes accepted by TvSourcePolicy.apply, each with a display label.
 */
package com.oblafen.streamforge.tv

enum class TvStreamSort(val label: String) {
    CACHED("RD+ first"),
    RESOLUTION("Resolution"),
    SEEDERS("Seeders"),
    SIZE("Size"),
}
