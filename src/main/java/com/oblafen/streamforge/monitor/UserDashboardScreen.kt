/*
 * Shows the owner's user data dashboard. UserDashboardScreen passes OwnerScreen a title, a failure
 * message, the back action, a loader that calls UserDashboardClient.load, and DashboardContent to
 * draw the loaded snapshot. DashboardContent lists an optional update time, nine metric cards and
 * then one card per recent account in a single LazyColumn. Recent account rows go through
 * RecentAccountItem, which hands each one to RecentAccountCard with an explicit Composer.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.StreamForgeApp

@Composable
fun UserDashboardScreen(app: StreamForgeApp, onBack: () -> Unit) =
    OwnerScreen(app, "User Data Dashboard", "Unable to load the user dashboard", onBack, { UserDashboardClient.load(it) }) { DashboardContent(it) }

@Composable
private fun DashboardContent(snapshot: UserDashboardSnapshot) {
    val m = snapshot.metrics
    // The list order is the order of the cards on screen. Each tile pairs one headline number with
    // a subtitle built from related metrics, e.g. signups7d above a line reading "<signups30d> in
    // 30 days".
    val tiles = listOf(
        MetricTile("Accounts", m.accounts, "${m.profiles} profiles"),
        MetricTile("Sign-ups, 7 days", m.signups7d, "${m.signups30d} in 30 days"),
        MetricTile("Active sessions", m.activeSessions, "${m.activeAccounts7d} accounts active in 7 days"),
        MetricTile("Friendships", m.friendships, "${m.follows} follows · ${m.pendingFriendRequests} pending requests"),
        MetricTile("Ratings", m.titleRatings, "Title ratings"),
        MetricTile("Passkeys", m.passkeys, "${m.accountsWithPasskeys} accounts with passkeys"),
        MetricTile("Videos watched", m.signedTitleVisits, "${m.movieVisits} movies · ${m.seriesVisits} series"),
        MetricTile("Watched, 7 days", m.signedVisits7d, "${m.signedVisits30d} in 30 days"),
        MetricTile("Watching now", m.currentSignedWatchers, "Signed-in viewers"),
    )
    // The list is widened to List<Any?> for the key and content-type helpers. Their key lambda
    // casts each entry back to UserDashboardAccount, so the list must hold only accounts.
    val accounts: List<Any?> = snapshot.recentAccounts
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The "Updated" line appears only when the snapshot carries generatedAt.
        snapshot.generatedAt?.let { item { Text("Updated $it", color = Color(0xFFB7C2CC)) } }
        items(tiles) { tile ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(tile.title, style = MaterialTheme.typography.labelMedium)
                    Text(tile.value.toString(), fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                    Text(tile.subtitle, color = Color(0xFFB7C2CC), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item { Text("Recent accounts", fontWeight = FontWeight.Bold) }
        // Rows are keyed by account id, and LazyColumn rejects duplicate keys, so ids must be
        // unique in the list. Every row shares one content type.
        items(
            accounts.size,
            UserDashboardItemKey({ (it as UserDashboardAccount).id }, accounts),
            UserDashboardItemContentType({ "recent_account" }, accounts),
        ) { index ->
            RecentAccountItem(accounts)(this, index, currentComposer, 0)
        }
    }
}

// RecentAccountItem calls this in post-compiler form, so the card runs as a composable lambda on
// the composer it is given.
fun RecentAccountCard(account: UserDashboardAccount, composer: Composer, changed: Int) {
    // The card is built as a composable lambda and then invoked directly on the given composer
    // with the given changed flags.
    val content: @Composable () -> Unit = {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank display name falls back to the email.
                Text(account.displayName.ifBlank { account.email }, fontWeight = FontWeight.Bold)
                Text(account.email, color = Color(0xFFB7C2CC), style = MaterialTheme.typography.bodySmall)
                // createdAt is shown exactly as the snapshot holds it.
                Text("Created ${account.createdAt}", color = Color(0xFFB7C2CC), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    (content as ComposableLambda).invoke(composer, changed)
}
