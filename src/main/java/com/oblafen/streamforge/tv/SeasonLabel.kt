/*
 * Builds the row content of a season button: an optional check icon followed by the Season label.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private fun SeasonLabel(allWatched: Boolean, value: Int): @Composable RowScope.() -> Unit = {
    if (allWatched) {
        // With a null content description the icon is treated as decorative, so only the text is
        // announced. The 6 dp spacer is added only together with the icon.
        Icon(
            Icons.Default.CheckCircle,
            null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
    }
    Text("Season $value")
}
