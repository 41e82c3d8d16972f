/*
 * Renders a score picker inside a flow row: ten chips and, when a score exists, a clear button.
 * Each click handler is remembered against its inputs, so recomposition reuses it until one
 * changes. A click writes to LibraryManager, flips the shared ratingOpen flag, then launches
 * community sync that updates communitySummary.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.community.CommunityRatingSummary
import com.oblafen.streamforge.community.CommunityRatingsClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One chip per score from 1 to 10; choosing or clearing a score saves it locally,
// closes the picker and syncs the community rating in the background.
@Composable
internal fun FlowRowScope.RatingChips(
    rating: Int?,
    library: LibraryManager,
    item: StremioMetaItem,
    ratingOpen: MutableState<Boolean>,
    communityScope: CoroutineScope,
    communitySummary: MutableState<CommunityRatingSummary?>,
    communityClient: CommunityRatingsClient,
    libraryState: LibraryState,
) {
    (1..10).forEach { value ->
        val saveRating: () -> Unit = remember(library, item, value, ratingOpen, communityScope, communitySummary, communityClient, libraryState) {
            {
                // The local write runs synchronously, before the launched sync, so the library
                // holds the new score even while that sync is pending.
                library.setRating(item.toSavedTitle(), value)
                ratingOpen.value = false
                communityScope.launch { communitySummary.syncRating(communityClient, item, value, libraryState) }
            }
        }
        // With rating 7 only the seventh chip shows as selected, and a null rating selects none;
        // tapping the selected chip saves the same score again.
        FilterChip(
            selected = rating == value,
            onClick = saveRating,
            label = { RatingChipLabel(value) },
        )
    }
    // The clear button appears only while a score is set.
    if (rating != null) {
        // Its key omits value because one handler serves the whole row.
        val clearRating: () -> Unit = remember(library, item, ratingOpen, communityScope, communitySummary, communityClient, libraryState) {
            {
                // Passing null removes the stored score instead of setting one.
                library.setRating(item.toSavedTitle(), null)
                ratingOpen.value = false
                communityScope.launch { communitySummary.syncClearedRating(communityClient, item, libraryState) }
            }
        }
        TextButton(onClick = clearRating) { Text("Clear") }
    }
}
