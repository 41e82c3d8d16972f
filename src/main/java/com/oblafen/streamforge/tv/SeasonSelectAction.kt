/*
 * Builds a click handler that selects the given season in seasonState.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableIntState

private fun SeasonSelectAction(value: Int, seasonState: MutableIntState) =
    { seasonState.intValue = value }
