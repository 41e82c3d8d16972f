/*
 * Shows a choice list over the screen: a dimmed full-screen backdrop, then a panel with a title
 * and a scrolling list. TvOptionPickerItemContent builds each row from the options, the selected
 * id, the shared FocusRequester and both callbacks. Back calls onDismiss while the picker is
 * composed.
 */
package com.oblafen.streamforge.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A list of choices over the screen (Discover's Type, Catalog and Genre): the current choice has the check and
 * the focus; choosing one reports its id and closes the list, as back does without a choice.
 */
@Composable
internal fun TvOptionPicker(
    title: String,
    options: List<Pair<String, String>>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    BackHandler(onBack = onDismiss)
    val focusRequester = remember { FocusRequester() }
    // Keyed on the options, so a new option list asks for focus again; request failures are
    // dropped.
    LaunchedEffect(options) { runCatching { requestFirstActionFocus(focusRequester) } }
    val row = TvOptionPickerItemContent(options, selectedId, focusRequester, onSelect, onDismiss)
    // Full-screen translucent black box, which covers and dims the screen behind the panel.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(460.dp).background(TvPanel, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The height cap of 380.dp makes long option lists scroll inside the panel instead of
            // growing it.
            LazyColumn(Modifier.heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row is drawn by the prepared row function with this item scope and its
                // index.
                items(options.size) { index -> row(this, index) }
            }
        }
    }
}
