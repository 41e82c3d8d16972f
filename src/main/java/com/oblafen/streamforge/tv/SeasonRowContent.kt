/*
 * Renders one lazy-list item: a "Season" heading above a horizontal LazyRow that holds one
 * SeasonItem per season number. Each SeasonItem gets the full video list, the shared season state,
 * the library state and the meta item, so choosing a season happens there through seasonState. A
 * single 10 dp value sets both the gap below the heading and the spacing between row entries.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioVideo

internal class SeasonRowContent(
    private val seasons: List<Int>,
    private val videos: List<StremioVideo>,
    private val libraryState: LibraryState,
    private val item: StremioMetaItem,
    private val seasonState: MutableIntState
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "Season",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        // Changing this value changes both the vertical gap under the heading and the horizontal
        // spacing between season entries.
        val spacing = 10.dp
        Spacer(modifier = Modifier.height(spacing))
        val horizontalArrangement = Arrangement.spacedBy(spacing)
        // Row content is rebuilt only when one of its inputs changes
        val rowContent: LazyListScope.() -> Unit = remember(
            this.seasons,
            this.videos,
            this.libraryState,
            this.item,
            this.seasonState
        ) {
            {
                // Adds one entry per element of seasons, in list order. An empty list leaves the
                // row empty under the heading.
                items(seasons) { season ->
                    SeasonItem(season, videos, seasonState, libraryState, item)
                }
            }
        }
        LazyRow(
            horizontalArrangement = horizontalArrangement,
            content = rowContent
        )
    }
}
