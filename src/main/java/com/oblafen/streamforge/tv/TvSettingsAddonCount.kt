/*
 * Shows, as one settings list item, how many addons the observed browser state holds, reading that
 * state through tvSettingsBrowser.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.stremio.StremioBrowserState

internal class TvSettingsAddonCount (
    private val browserDelegate: State<StremioBrowserState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The label is built from the list size, so an empty list reads "0 installed".
        Text(
            text = (tvSettingsBrowser(browserDelegate).addons.size.toString() + " installed"),
            color = Color(0xFFD0D6DE),
            fontSize = 18.sp,
        )
    }
}
