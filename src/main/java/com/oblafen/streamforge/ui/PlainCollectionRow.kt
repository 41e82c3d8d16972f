/*
 * Draws one library collection as a horizontal row with its glyph, then a tappable name and title
 * count, then a rename button if the collection allows editing. Tapping the text area passes the
 * collection id to the open callback. The rename button only writes this collection into the
 * shared renaming state, so any reader of that state sees which collection is being renamed. The
 * title count is asked of the library each time the row recomposes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.TitleCollection

internal class PlainCollectionRow(
    private val collection: TitleCollection,
    private val onOpenCollection: (String) -> Unit,
    private val library: LibraryManager,
    private val renaming: MutableState<TitleCollection?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CollectionGlyph(collection, modifier = Modifier.padding(end = 8.dp).size(26.dp))
            // The weight of 1f gives the text column all the width left after the glyph and
            // button. Because clickable comes before padding, the 6 dp padding lies inside the
            // touch area.
            Column(
                modifier = Modifier.weight(1f).clickable { onOpenCollection(collection.id) }.padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(collection.name, fontWeight = FontWeight.Bold)
                Text(
                    "${library.titlesInCollection(collection.id).size} titles",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Collections that can't be edited get no button, so this row can never put them into
            // the renaming state.
            if (collection.canEdit) {
                IconButton(
                    onClick = { renaming.value = collection },
                    content = { Icon(Icons.Filled.Edit, contentDescription = "Rename") },
                )
            }
        }
    }
}
