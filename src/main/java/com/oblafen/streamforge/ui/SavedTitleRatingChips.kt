/*
 * Renders chips for ratings 1 to 10 for a saved title. The chip equal to the current rating is
 * shown selected. Each click writes the rating through the library and closes the picker by
 * setting the shared open flag to false.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle

@Composable
private fun FlowRowScope.RatingChips(
    rating: Int?,
    library: LibraryManager,
    item: SavedTitle,
    ratingOpen: MutableState<Boolean>,
) {
    (1..10).forEach { n ->
        FilterChip(
            selected = rating == n,
            onClick = {
                library.setRating(item, n)
                ratingOpen.value = false
            },
            label = { Text(n.toString()) },
        )
    }
    // Clear shows only when a rating exists, and it stores null instead of a number.
    if (rating != null) {
        TextButton(
            onClick = {
                library.setRating(item, null)
                ratingOpen.value = false
            },
        ) { Text("Clear") }
    }
}
