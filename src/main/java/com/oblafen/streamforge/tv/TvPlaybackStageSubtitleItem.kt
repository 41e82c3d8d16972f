package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.oblafen.streamforge.stremio.StremioSubtitle

// Label of a subtitle entry, check-marked when it is the selected track.
@Composable
internal fun RowScope.TvPlaybackStageSubtitleItem(
    index: Int,
    sub: StremioSubtitle,
    subtitleIndexState: MutableIntState
) {
    // The check mark compares list position, so subtitleIndexState must follow this list's order.
    Text(if (index == subtitleIndexState.intValue) "✓ " + sub.language else sub.language)
}
