/*
 * Provides a single-line input that edits the add-on URL held in caller-owned state, which the
 * install button reads and clears. Typing writes straight back to that state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AddonUrlItem(
    addonUrlState: MutableState<String>,
) {
    // Delegating to the passed state means a reset elsewhere, such as after an install, also
    // empties this field.
    var addonUrl by addonUrlState
    // The field spans three quarters of the available width; padding comes after background and
    // border, so the text sits inside them.
    BasicTextField(
        value = addonUrl,
        onValueChange = { addonUrl = it },
        modifier =
            Modifier
                .fillMaxWidth(0.75f)
                .background(Color(0xFF1A2230), RoundedCornerShape(12.dp))
                .border(2.dp, Color(0xFF3A4558), RoundedCornerShape(12.dp))
                .padding(14.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
        singleLine = true,
        decorationBox = { inner ->
            // Placeholder shown while the field is empty
            if (addonUrl.isBlank()) {
                // The placeholder shows for whitespace-only text too, and inner() still runs
                // afterwards so the cursor and typed text keep rendering.
                Text(
                    text = "Add-on manifest URL",
                    color = TvMuted
                )
            }
            inner()
        },
    )
}
