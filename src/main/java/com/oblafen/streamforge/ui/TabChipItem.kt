/*
 * Renders one filter chip per tab index in a lazy list. A chip shows as selected when its tab
 * equals the shared tab state, and its click handler is a SelectTab built for that tab.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TabChipItem(
    private val items: List<SocialTab>,
    private val tabState: MutableState<SocialTab>,
) : @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int): Unit {
        val tab = items[index]
        val selected = tabState.value == tab
        FilterChip(
            selected = selected,
            onClick = SelectTab(tab, tabState),
            label = { TabChipLabel(tab) },
        )
    }
}
