/*
 * Shows the current settings section name as a large white heading; it reads the same MutableState
 * that TvSettingsSectionClick writes, so clicking a section relabels this title on recomposition.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class TvSettingsSectionTitle(val section: MutableState<String>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            section.value,
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
