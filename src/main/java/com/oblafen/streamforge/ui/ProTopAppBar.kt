/*
 * Draws a centred top bar whose bold, Accent-coloured title shows the Pro label when proEnabled is
 * true and the plain label otherwise, on a Bg background; StreamForgeScreenTopBar wraps it as the
 * Scaffold slot lambda.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

import com.oblafen.streamforge.pro.ProEntitlementState

internal class ProTopAppBar(
    private val proState: State<ProEntitlementState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading proState.value inside the title lambda ties the title to the entitlement, so a
        // change to proEnabled recomposes it.
        CenterAlignedTopAppBar(
            title = { Text(
            if (proState.value.proEnabled) "CINEMIZE PRO" else "CINEMIZE",
            fontWeight = FontWeight.Black,
            color = Accent
        ) },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Bg)
        )
    }
}

/** The Scaffold's top bar. */
internal fun StreamForgeScreenTopBar(proState: State<ProEntitlementState>): @Composable () -> Unit = { ProTopAppBar(proState)() }
