/*
 * Binds a Stremio client and an error state into a callback taking a SavedTitle, which it forwards
 * to openSaved for My Stuff.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioClient

/**
 * Takes a SavedTitle rather than a StremioMetaItem, so it calls openSaved instead of openMeta.
 */
private class OpenSavedTitleAction(
    private val stremio: StremioClient,
    private val playbackError: MutableState<String?>
) : (SavedTitle) -> Unit {
    override fun invoke(title: SavedTitle) {
        openSaved(stremio, playbackError, title)
    }
}

/** My Stuff opens a saved title's details. */
internal fun myStuffSelectAction(stremio: StremioClient, playbackError: MutableState<String?>): (SavedTitle) -> Unit =
    OpenSavedTitleAction(stremio, playbackError)
