/*
 * Maps a lazy-list index to the content type of the subtitle stored there.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioSubtitle

private class SubtitleItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<StremioSubtitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
