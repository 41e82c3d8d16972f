package com.oblafen.streamforge.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.StreamForgeApp

@Composable
fun UserDashboardScreen(app: StreamForgeApp, onBack: () -> Unit) {
    val account by app.accountManager.state.collectAsState()
    var refreshKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var snapshot by remember { mutableStateOf<UserDashboardSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reloads when the account changes or Refresh / Try again bumps refreshKey.
    LaunchedEffect(account.signedIn, account.accountId, refreshKey) {
        loading = true
        error = null
        snapshot = null
        val token = app.accountManager.sessionTokenForPasskeys()
        if (!account.signedIn || token.isNullOrBlank()) {
            error = "Sign in to your Cinemize owner account first."
            loading = false
            return@LaunchedEffect
        }
        runCatching { UserDashboardClient.load(token) }
            .onSuccess { snapshot = it }
            .onFailure { error = it.message ?: "Unable to load the user dashboard" }
        loading = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF202A3F)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("User Data Dashboard", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { refreshKey += 1 }) { Text("Refresh") }
                TextButton(onClick = onBack) { Text("Back") }
            }
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                val loaded = snapshot
                when {
                    loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    loaded == null -> Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(error ?: "Unable to load the user dashboard", color = Color(0xFFFF8080))
                        Button(onClick = { refreshKey += 1 }) { Text("Try again") }
                    }
                    else -> DashboardContent(loaded)
                }
            }
        }
    }
}

@Composable
private fun DashboardContent(snapshot: UserDashboardSnapshot) {
    val m = snapshot.metrics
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
    val accounts: List<Any?> = snapshot.recentAccounts
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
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
    val content: @Composable () -> Unit = {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(account.displayName.ifBlank { account.email }, fontWeight = FontWeight.Bold)
                Text(account.email, color = Color(0xFFB7C2CC), style = MaterialTheme.typography.bodySmall)
                Text("Created ${account.createdAt}", color = Color(0xFFB7C2CC), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    (content as ComposableLambda).invoke(composer, changed)
}
