/*
 * Builds the action area of a title's details page: a centred pair of chips for the IMDb and
 * community ratings, a scrolling row of favourite, watched, rate and share buttons, and an
 * optional expanded panel. Favourite and watched flags are recomputed from the passed library
 * state on each composition, and the toggles hand the title to the library manager instead of
 * changing local state. One remembered expanded flag, flipped by both the community chip and the
 * rate button, decides whether the panel appears. The community summary and loading flag are
 * caller-owned MutableState, so changes made elsewhere recompose the chip label.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import com.oblafen.streamforge.deeplink.CinemizeDeepLinks
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.community.CommunityRatingSummary
import com.oblafen.streamforge.community.CommunityRatingsClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one details page needs for its actions. The caller owns the community states
 * and the coroutine scope, and calls invoke from inside a lazy list item.
 */
class DetailsPageActionsItem(
    private val libraryState: LibraryState,
    private val item: StremioMetaItem,
    private val library: LibraryManager,
    private val rating: Int?,
    private val communityScope: CoroutineScope,
    private val communitySummary: MutableState<CommunityRatingSummary?>,
    private val communityLoading: MutableState<Boolean>,
    private val communityClient: CommunityRatingsClient
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A title is a favourite only when both id and type match, so the same id under another
        // type counts as a different title.
        val favorite = libraryState.favorites.any { it.id == item.id && it.type == item.type }
        // The watched lookup uses a type-colon-id token; type series with id abc gives series:abc.
        // Because + binds tighter than in, the whole concatenated string is what gets tested for
        // membership.
        val watched = item.type + ":" + item.id in libraryState.watchedTokens

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Read during composition, so a new value written to communitySummary elsewhere
            // recomposes this block.
            val summary = communitySummary.value
            // Collapsed again whenever another title is shown
            val expanded = remember(item.id, item.type) { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A display-only chip that shows the IMDb rating; its click handler is empty.
                AssistChip(
                    onClick = {},
                    label = { FavoriteChipLabel(item = item) },
                    leadingIcon = { FavoriteChipIcon() }
                )
                Spacer(Modifier.width(10.dp))
                // Flips the same expanded flag as the rate button, so either control can open or
                // close the rating panel.
                AssistChip(
                    onClick = { expanded.value = !expanded.value },
                    label = { CommunityChipLabel(summary = summary, loading = communityLoading.value) },
                    leadingIcon = { CommunityChipIcon() }
                )
            }
            // The buttons sit in a horizontally scrolling row that is centred when it fits, with a
            // thin separator between each pair.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Each button is its own lazy item, so on a narrow screen the row scrolls instead
                // of wrapping.
                item { FavoriteToggleItem(libraryState = libraryState, favorite = favorite, library = library, item = item) }
                item { ActionSeparator() }
                item { WatchedToggleItem(libraryState = libraryState, watched = watched, library = library, item = item) }
                item { ActionSeparator() }
                item { RatingItem(rating = rating, libraryState = libraryState, expanded = expanded) }
                item { ActionSeparator() }
                item { CommunityScopeItem(communityScope = communityScope, item = item) }
            }
            // The panel is composed only while expanded. Collapsing it removes it from
            // composition, so anything remembered inside it starts fresh when it is reopened.
            if (expanded.value) {
                // Children wrap onto new lines, with 6 dp gaps in both directions.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    ExpandedDetails(
                        rating = rating,
                        library = library,
                        item = item,
                        expanded = expanded,
                        communityScope = communityScope,
                        communitySummary = communitySummary,
                        communityClient = communityClient,
                        libraryState = libraryState
                    )
                }
            }
        }
    }
}

@Composable
private fun FavoriteChipLabel(item: StremioMetaItem) {
    // A rating of 7.8 gives "IMDb 7.8"; a title with no rating gets the fallback text.
    Text(item.imdbRating?.let { "IMDb $it" } ?: "No IMDb rating")
}

@Composable
private fun FavoriteChipIcon() {
    Icon(Icons.Default.Star, contentDescription = null, tint = RebuiltAccent)
}

@Composable
private fun CommunityChipLabel(summary: CommunityRatingSummary?, loading: Boolean) {
    val average = summary?.average
    Text(
        when {
            loading -> "Community…"
            average != null -> "Community %.1f (%d)".format(average, summary.count)
            // The error text itself becomes the label.
            summary?.error != null -> summary.error
            else -> "No community ratings"
        }
    )
}

@Composable
private fun CommunityChipIcon() {
    Icon(Icons.Default.People, contentDescription = null)
}

@Composable
private fun FavoriteToggleItem(
    libraryState: LibraryState,
    favorite: Boolean,
    library: LibraryManager,
    item: StremioMetaItem
) {
    // The icon and label change only when a new libraryState arrives, because favorite is computed
    // from it rather than kept locally.
    TextButton(onClick = { library.toggleFavorite(item.toSavedTitle()) }) {
        Icon(if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = null)
        Text(if (favorite) "Favourite" else "Add to favourites", Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun ActionSeparator() {
    // A 1 by 20 dp vertical rule, with 2 dp of side padding and 14 dp above and below.
    Box(Modifier.padding(horizontal = 2.dp, vertical = 14.dp).size(width = 1.dp, height = 20.dp).background(MaterialTheme.colorScheme.onSurfaceVariant))
}

@Composable
private fun WatchedToggleItem(
    libraryState: LibraryState,
    watched: Boolean,
    library: LibraryManager,
    item: StremioMetaItem
) {
    // As with favourites, the shown state follows libraryState and not the click itself.
    TextButton(onClick = { library.toggleWatched(item.toSavedTitle()) }) {
        Icon(if (watched) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, contentDescription = null)
        Text(if (watched) "Watched" else "Mark watched", Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun RatingItem(
    rating: Int?,
    libraryState: LibraryState,
    expanded: MutableState<Boolean>
) {
    // Opens or closes the shared panel instead of rating directly. The label shows the user's
    // rating, so 8 gives "Rated 8/10", or "Rate" when there is none.
    TextButton(onClick = { expanded.value = !expanded.value }) {
        Icon(Icons.Default.Star, contentDescription = null)
        Text(rating?.let { "Rated $it/10" } ?: "Rate", Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun CommunityScopeItem(
    communityScope: CoroutineScope,
    item: StremioMetaItem
) {
    // Shares the title's link, which opens its details in the app.
    val context = LocalContext.current
    // Sends the built text, including the item's description as summary, through the system
    // chooser as a plain-text send intent. NEW_TASK lets the chooser start even when the
    // composition's context is not an activity.
    TextButton(onClick = {
        val text = CinemizeDeepLinks.shareText(item.name, item.type, item.id, item.year, summary = item.description)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }) {
        Icon(Icons.Default.Share, contentDescription = null)
        Text("Share", Modifier.padding(start = 6.dp))
    }
}

@Composable
private fun FlowRowScope.ExpandedDetails(
    rating: Int?,
    library: LibraryManager,
    item: StremioMetaItem,
    expanded: MutableState<Boolean>,
    communityScope: CoroutineScope,
    communitySummary: MutableState<CommunityRatingSummary?>,
    communityClient: CommunityRatingsClient,
    libraryState: LibraryState
) {
    // Passes the full context to RatingChips positionally, so the argument order must match its
    // parameter list.
    RatingChips(rating, library, item, expanded, communityScope, communitySummary, communityClient, libraryState)
}
