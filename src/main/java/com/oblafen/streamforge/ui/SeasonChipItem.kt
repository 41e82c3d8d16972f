/*
 * Draws one filter chip for each season number in a lazy list. The chip is shown as selected when
 * its number matches the shared selectedSeason state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class SeasonChipItem(
    private val list: List<Any?>,
    private val selectedSeason: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every element must be a Number. For example, 2L becomes season 2, and any other type
        // throws ClassCastException.
        val s: Int = (list[index] as Number).toInt()
        val selected: Boolean = selectedSeason.value == s
        // Remembered per state and season, so the same handler is reused until either one changes.
        val onClick: Function0<Unit> = remember(selectedSeason, s) { SeasonChipClick(s, selectedSeason) }
        FilterChip(selected = selected, onClick = onClick, label = SeasonChipLabel(s))
    }
}
