package com.oblafen.streamforge.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem

// The TV screen's colours, those of StreamForgeTvRoot's theme.
internal val TvBackground = Color(0xFF202A3F)
internal val TvPanel = Color(0xFF2B3550)
internal val TvMuted = Color(0xFF9AA3B0)
internal val TvAccent = Color(0xFFC50810)
private val TvFocusFill = Color(0xFF44516A)

/** Buttons on the TV screens: the accent colour, white text, a muted panel while disabled. */
internal val tvButtonColors: ButtonColors
    @Composable get() = tvButtonColors()

@Composable
internal fun tvButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = TvAccent,
    contentColor = Color.White,
    disabledContainerColor = TvPanel,
    disabledContentColor = TvMuted,
)

/** A focused control is lighter than the panel; a selected one takes the accent colour. */
internal fun tvFocusBackground(focused: Boolean, selected: Boolean): Color = when {
    focused -> TvFocusFill
    selected -> TvAccent
    else -> TvPanel
}

/** White outline on the focused control (and on a selected one), none otherwise. */
internal fun tvFocusBorder(focused: Boolean, selected: Boolean = false): BorderStroke = when {
    focused -> BorderStroke(3.dp, Color.White)
    selected -> BorderStroke(2.dp, Color.White.copy(alpha = 0.6f))
    else -> BorderStroke(0.dp, Color.Transparent)
}

/** A message in place of a list that has nothing to show. */
@Composable
internal fun EmptyTvState(title: String, message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().background(TvPanel, RoundedCornerShape(16.dp)).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(message, color = TvMuted, fontSize = 16.sp)
    }
}

/** A focusable chip for a filter or sort choice. */
@Composable
internal fun TvFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(tvFocusBackground(focused, selected))
            .border(tvFocusBorder(focused, selected), RoundedCornerShape(20.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
}

/** A labelled button showing the current choice of a picker (Type, Catalog, Genre). */
@Composable
internal fun TvPickerButton(label: String, value: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .widthIn(min = 150.dp, max = 260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(tvFocusBackground(focused, false))
            .border(tvFocusBorder(focused), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(label, color = TvMuted, fontSize = 13.sp)
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Label of the button that leaves the chosen episode for the episode list. */
@Composable
internal fun TvClearEpisodeLabel() {
    Text("Choose another episode")
}

/** The title as the library stores it (StremioMetaItem.toSavedTitle). */
internal fun toSavedTitle(item: StremioMetaItem): SavedTitle = item.toSavedTitle()
