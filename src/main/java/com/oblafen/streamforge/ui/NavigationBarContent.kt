/*
 * Builds the app's bottom navigation bar with five tabs: For you, Discover, Ask AI, My Stuff and
 * Settings. StreamForgeScreenBottomBar wraps NavigationBarContent in a lambda for a Scaffold's
 * bottom-bar slot. NavigationBarContent marks a tab as selected by comparing page.value with that
 * tab's page, and NavItem draws each tab. A tap writes the tab's page into the shared page state,
 * then calls stremio.goHome() and then stremio.closeAll(). Discover and My Stuff also use the
 * session callback and the reset counter.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.oblafen.streamforge.stremio.StremioClient

// Each tab switches the page and sends the Stremio browser back to its home view.
@Composable
internal fun NavigationBarContent(
    stremio: StremioClient,
    page: MutableState<AppPage>,
    startFreshDiscoverSession: () -> Unit,
    myStuffResetKey: MutableIntState,
) {
    // The bar uses a fixed container colour instead of the theme default. The content lambda runs
    // in RowScope, so each NavItem is handed this as its scope.
    NavigationBar(
        containerColor = Color(0xFF1A2438),
        content = {
            NavItem(this, page.value == AppPage.HOME, Icons.Default.Home, "For you", remember(stremio) {
                {
                    // Each click lambda is kept by remember(stremio) and rebuilt only when the
                    // stremio instance changes. It reads page.value at tap time, so it sees the
                    // page that is current then.
                    page.value = AppPage.HOME
                    stremio.goHome()
                    stremio.closeAll()
                }
            })
            NavItem(this, page.value == AppPage.DISCOVER, Icons.Default.Search, "Discover", remember(stremio) {
                {
                    // A new Discover session starts only when arriving from another page, so
                    // tapping Discover while it is open keeps the current session. This check must
                    // run before page.value is set, or it would see DISCOVER every time.
                    if (page.value != AppPage.DISCOVER) startFreshDiscoverSession()
                    page.value = AppPage.DISCOVER
                    stremio.goHome()
                    stremio.closeAll()
                }
            })
            NavItem(this, page.value == AppPage.AI, Icons.Default.AutoAwesome, "Ask AI", remember(stremio) {
                {
                    page.value = AppPage.AI
                    stremio.goHome()
                    stremio.closeAll()
                }
            })
            NavItem(this, page.value == AppPage.MY_STUFF, Icons.Default.Star, "My Stuff", remember(stremio) {
                {
                    page.value = AppPage.MY_STUFF
                    // The counter is bumped on every tap, even when My Stuff is already showing,
                    // so anything reading it sees a change, for example 3 becoming 4.
                    myStuffResetKey.intValue++
                    stremio.goHome()
                    stremio.closeAll()
                }
            })
            NavItem(this, page.value == AppPage.SETTINGS, Icons.Default.Settings, "Settings", remember(stremio) {
                {
                    page.value = AppPage.SETTINGS
                    stremio.goHome()
                    stremio.closeAll()
                }
            })
        },
    )
}

/** The Scaffold's bottom bar: the navigation bar with its five tabs. */
internal fun StreamForgeScreenBottomBar(
    stremio: StremioClient,
    page: MutableState<AppPage>,
    startFreshDiscoverSession: () -> Unit,
    myStuffResetKey: MutableIntState,
): @Composable () -> Unit = { NavigationBarContent(stremio, page, startFreshDiscoverSession, myStuffResetKey) }

/** One tab of the navigation bar: its icon and label, highlighted while its page shows. */
@Composable
internal fun NavItem(scope: RowScope, selected: Boolean, icon: ImageVector, label: String, onClick: () -> Unit) = with(scope) {
    // The icon gets no content description because the label Text beside it names the tab. The
    // selected flag drives the highlight.
    NavigationBarItem(selected = selected, onClick = onClick, icon = { Icon(icon, contentDescription = null) }, label = { Text(label) })
}
