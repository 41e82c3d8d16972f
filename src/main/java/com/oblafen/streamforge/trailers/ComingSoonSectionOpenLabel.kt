/*
 * Supplies a preview's open-button label as a RowScope composable lambda.
 */
package com.oblafen.streamforge.trailers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ComingSoonSectionOpenLabel(
    private val current: PreviewVideo,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only an exact "series" match gives "Open series"; any other mediaType, including other
        // casing, yields "Open movie".
        Text(if (current.mediaType == "series") "Open series" else "Open movie")
    }
}
