/*
 * Renders one stream button of a lazy list by index, passing the stream callback straight through.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.stremio.StremioStream

class TvDetailsStreamItem(
    private val items: List<Any>,
    private val onStream: (StremioStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless this index holds a StremioStream.
        val stream = items[index] as StremioStream
        TvStreamButton(stream = stream, onClick = onStream)
    }
}
