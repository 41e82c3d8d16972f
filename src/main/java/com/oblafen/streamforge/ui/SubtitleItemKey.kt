/*
 * Maps a lazy-list index to the key of the subtitle at that position.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioSubtitle

private class SubtitleItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<StremioSubtitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
