/*
 * Draws one section button per label. A click writes the label into the shared MutableState, and
 * the button whose label equals the current value is drawn in TvAccent instead of TvBackground.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

class SectionItem(private val items: List<String>, private val section: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The label doubles as the section value, so two equal labels would both highlight at
        // once.
        val label = items[index]
        Button(
            onClick = { section.value = label },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (section.value == label) TvAccent else TvBackground,
                contentColor = Color.White,
            ),
        ) {
            // Long labels are cut to one line and end with an ellipsis.
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
