/*
 * Draws the icons, colored badges and picker dialog that show which collections a title belongs
 * to. A collection's tint comes from collectionSwatchArgb applied to its id and color index, and
 * its icon depends only on whether it is shared. CollectionBadge wraps a glyph in a tinted rounded
 * surface, and TitleCollectionBadges lays out a capped run of those badges. The two poster helpers
 * place that run after SavedBadge, one in a column and one in a row. AddToCollectionDialog lists
 * only editable collections and reports each tap through onToggle, leaving membership changes to
 * the caller.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.TitleCollection
import com.oblafen.streamforge.library.collectionSwatchArgb

fun collectionIcon(shared: Boolean): ImageVector = if (shared) Icons.Filled.FolderShared else Icons.Filled.Collections

fun collectionColor(collection: TitleCollection): Color =
    Color(collectionSwatchArgb(collection.id, collection.colorIndex))

/**
 * Overload for callers that hold only an id. A missing colorIndex is passed to
 * collectionSwatchArgb as null unchanged.
 */
fun collectionColor(collectionId: String, colorIndex: Int? = null): Color =
    Color(collectionSwatchArgb(collectionId, colorIndex))

/**
 * Unpacks the collection into its shared flag and color, then delegates. The collection's name is
 * the default accessibility label.
 */
@Composable
fun CollectionGlyph(
    collection: TitleCollection,
    modifier: Modifier = Modifier.size(22.dp),
    contentDescription: String = collection.name,
) = CollectionGlyph(
    shared = collection.isShared,
    color = collectionColor(collection),
    modifier = modifier,
    contentDescription = contentDescription,
)

@Composable
fun CollectionGlyph(
    shared: Boolean,
    color: Color,
    modifier: Modifier = Modifier.size(22.dp),
    contentDescription: String = "Collection",
) {
    Icon(collectionIcon(shared), contentDescription, modifier, tint = color)
}

/**
 * Compact mode shrinks the icon from 18 to 14 dp and the inset from 4 to 3 dp, so the outer size
 * drops from 26 dp to 20 dp.
 */
@Composable
fun CollectionBadge(collection: TitleCollection, modifier: Modifier = Modifier, compact: Boolean = false) {
    val iconSize = if (compact) 14.dp else 18.dp
    val inset = if (compact) 3.dp else 4.dp
    // The fill carries the collection color and the icon on it is tinted black, which is the
    // reverse of CollectionGlyph, where the icon itself takes the color.
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = collectionColor(collection)) {
        Icon(
            collectionIcon(collection.isShared),
            contentDescription = collection.name,
            modifier = Modifier.padding(inset).size(iconSize),
            tint = Color.Black,
        )
    }
}

@Composable
fun TitleCollectionBadges(
    collections: List<TitleCollection>,
    modifier: Modifier = Modifier,
    maxCount: Int = 3,
) {
    // take returns the whole list when it is shorter than maxCount and throws if maxCount is
    // negative. With five collections and the default of 3, the last two are not shown.
    val visible = collections.take(maxCount)
    // Returning early emits no Row, so an empty list takes no layout space and ignores the
    // modifier.
    if (visible.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (visible.size > 1) 3.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With two or more visible badges, each badge is compact and the gaps are 3 dp. A lone
        // badge is full size with no gap.
        visible.forEach { collection -> CollectionBadge(collection, compact = visible.size > 1) }
    }
}

@Composable
fun PosterLeadingBadges(
    showSaved: Boolean,
    collections: List<TitleCollection>,
    modifier: Modifier = Modifier,
    spacing: Dp = 4.dp,
) {
    // When there is neither SavedBadge nor a collection, nothing is emitted, so the caller's
    // modifier leaves no empty container.
    if (!showSaved && collections.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        if (showSaved) SavedBadge()
        // No maxCount is forwarded here, so the default cap of three applies.
        TitleCollectionBadges(collections)
    }
}

@Composable
fun PosterTopRowBadges(
    showSaved: Boolean,
    collections: List<TitleCollection>,
    modifier: Modifier = Modifier,
    spacing: Dp = 4.dp,
) {
    // Horizontal form of PosterLeadingBadges, with the same early exit and ordering.
    if (!showSaved && collections.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showSaved) SavedBadge()
        TitleCollectionBadges(collections)
    }
}

@Composable
fun AddToCollectionDialog(
    titleName: String,
    mediaType: String,
    mediaId: String,
    collections: List<TitleCollection>,
    onToggle: (TitleCollection) -> Unit,
    onDismiss: () -> Unit,
) {
    // Collections whose canEdit is false are left out entirely rather than shown disabled.
    val editable = collections.filter { it.canEdit }
    // The key must match the format stored in itemKeys: mediaType "movie" with mediaId "42" gives
    // "movie:42".
    val key = "$mediaType:$mediaId"
    // The confirm slot is empty because each chip tap already applies through onToggle, so Close
    // is the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Add to collection", fontWeight = FontWeight.Black)
                Text(
                    titleName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
        text = {
            if (editable.isEmpty()) {
                Text(
                    "Create a collection from My Stuff first.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Height is capped at 360 dp and the column scrolls, so a long list of collections
                // stays inside the dialog.
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (collection in editable) {
                        // Selection is read from the collections passed in, and the dialog keeps
                        // no state of its own. A chip flips only after the caller recomposes with
                        // updated itemKeys.
                        val selected = key in collection.itemKeys
                        FilterChip(
                            selected = selected,
                            onClick = { onToggle(collection) },
                            label = {
                                Text(
                                    if (selected) "${collection.name} ✓" else collection.name,
                                    fontWeight = if (selected) FontWeight.Black else FontWeight.Bold,
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    collectionIcon(collection.isShared),
                                    contentDescription = null,
                                    tint = collectionColor(collection),
                                )
                            },
                        )
                    }
                }
            }
        },
    )
}
