/*
 * Draws season buttons for a lazy row, marking the selected season and any season whose released
 * episodes are all watched. SeasonItemsContent returns an item lambda that takes an index into
 * items. SeasonItem passes a one-element list and index 0 to draw a single button. A click writes
 * the season into the shared seasonState, which every button reads for its selected look.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.EpisodeRelease
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * Each entry of items must be a non-null Int. A null entry makes the !! throw, and any other type
 * makes the cast throw. Focus is held in remembered state for each item, so the colours follow
 * D-pad focus.
 */
fun SeasonItemsContent(
    items: List<Any?>,
    videos: List<StremioVideo>,
    seasonState: MutableIntState,
    libraryState: LibraryState,
    item: StremioMetaItem
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val season = items[index]!! as Int
    val focusedState = remember { mutableStateOf(false) }
    val seasonEpisodes = EpisodeRelease.released(videos).filter { it.season == season }
    // A season counts as watched only when it has released episodes and all of them are watched
    val allWatched = seasonEpisodes.isNotEmpty() && seasonEpisodes.all {
        "${item.type}:${item.id}:${it.id}" in libraryState.watchedTokens
    }
    Button(
        onClick = { seasonState.intValue = season },
        modifier = Modifier.onFocusChanged { focusedState.value = it.isFocused },
        colors = ButtonDefaults.buttonColors(
            containerColor = tvFocusBackground(
                focusedState.value,
                seasonState.intValue == season
            ),
            contentColor = Color.White
        ),
        border = tvFocusBorder(focusedState.value, seasonState.intValue == season || allWatched)
    )
    {
        // For example, take a season with released videos e1 and e2, on an item of type series
        // with id x. It counts as watched only if watchedTokens holds both series:x:e1 and
        // series:x:e2. Then the check icon appears, and the border is drawn even when the season
        // is not selected.
        if (allWatched) {
            Icon(
                Icons.Default.CheckCircle,
                null,
                Modifier.size(18.dp),
                Color.White
            )
            Spacer(Modifier.width(6.dp))
        }
        Text("Season $season")
    }
}

/** The button of one season in SeasonRowContent's row: SeasonItemsContent for that season alone. */
@Composable
internal fun LazyItemScope.SeasonItem(season: Int, videos: List<StremioVideo>, seasonState: MutableIntState, libraryState: LibraryState, item: StremioMetaItem) =
    SeasonItemsContent(listOf(season), videos, seasonState, libraryState, item)(this, 0)
