/*
 * Draws the home screen's left rail from railEntries, in list order. One FocusRequester is
 * attached only to the selected row and focused once when the rail first appears. Each row tracks
 * its own focus to choose its background, border and label weight. A click only reports the
 * destination; the caller owns the selection and passes it back as selected.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The TV screen's destinations, top to bottom, with their labels and icons. */
private val railEntries: List<Triple<TvDestination, String, ImageVector>> = listOf(
    Triple(TvDestination.FOR_YOU, "For You", Icons.Default.Home),
    Triple(TvDestination.DISCOVER, "Discover", Icons.Default.Explore),
    Triple(TvDestination.SEARCH, "Search", Icons.Default.Search),
    Triple(TvDestination.AI, "Ask AI", Icons.Default.AutoAwesome),
    Triple(TvDestination.MY_STUFF, "My Stuff", Icons.Default.Bookmarks),
    Triple(TvDestination.SETTINGS, "Settings", Icons.Default.Settings),
)

/**
 * The rail on the left of the home screen. The selected destination takes focus when the rail appears, so the
 * remote's arrows start from it; selecting an entry (click or the select key) opens its destination.
 */
@Composable
fun TvNavigationRail(selected: TvDestination, onSelected: (TvDestination) -> Unit) {
    // Shared by all rows but attached only to the selected one, so the focus request lands there.
    val selectedFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs only on first composition; a later change of selected does not
    // move focus. Failures of the request are dropped rather than thrown.
    LaunchedEffect(Unit) { runCatching { requestFirstActionFocus(selectedFocus) } }
    Column(
        modifier = Modifier.width(200.dp).fillMaxHeight().background(TvPanel).padding(horizontal = 14.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Cinemize", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 8.dp))
        Spacer(Modifier.height(16.dp))
        // Each entry's focused flag is remembered at its position in this loop, so the list order
        // must stay fixed while the rail is shown.
        railEntries.forEach { (destination, label, icon) ->
            var focused by remember { mutableStateOf(false) }
            val isSelected = destination == selected
            // Modifier order matters. clip comes before background so the highlight is rounded.
            // focusRequester and onFocusChanged come before clickable, which provides the focus
            // target they refer to. padding comes last, so the highlight and click area include
            // it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (focused || isSelected) tvFocusBackground(focused, isSelected) else Color.Transparent)
                    .border(tvFocusBorder(focused), RoundedCornerShape(12.dp))
                    .then(if (isSelected) Modifier.focusRequester(selectedFocus) else Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { onSelected(destination) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the label next to the icon already names the
                // destination.
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
                Text(label, color = Color.White, fontSize = 17.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
