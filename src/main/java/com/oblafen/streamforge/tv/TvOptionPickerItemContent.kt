/*
 * Renders one row of a TV option picker inside a lazy list, looked up by index in a list of id and
 * label pairs. A row whose id equals selectedId gets a check mark before its label, and only that
 * row attaches the shared focus requester, so the caller can move focus onto the current choice.
 * Each row remembers whether it has focus, and that flag, together with the selected state, picks
 * its background, border and font weight. Clicking a row reports its id and then dismisses the
 * picker.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TvOptionPickerItemContent(
    private val items: List<Pair<String, String>>,
    private val selectedId: String?,
    private val focusRequester: FocusRequester,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val (id, label) = items[index]
        // Ids are non-null, so a null selectedId matches no row. The picker then shows no check
        // mark and attaches no focus requester.
        val selected = id == selectedId
        // This state is kept per row and updated by onFocusChanged. It is read on each
        // recomposition to style the row.
        val isFocused = remember { mutableStateOf(false) }
        Text(
            text = if (selected) "✓ $label" else label,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(tvFocusBackground(isFocused.value, selected))
                .border(tvFocusBorder(isFocused.value, selected), RoundedCornerShape(12.dp))
                .onFocusChanged { isFocused.value = it.isFocused }
                .then(if (selected) Modifier.focusRequester(focusRequester) else Modifier)
                .clickable {
                    // The selection is reported before onDismiss runs, so the choice is delivered
                    // before the picker closes.
                    onSelect(id)
                    onDismiss()
                }
                .focusable()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = if (isFocused.value || selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
