/*
 * Draws the owner-only service monitor in Compose. ServiceMonitorScreen fills in the generic
 * OwnerScreen with a title, a fallback error text, ServiceMonitorClient.load as the loader and
 * MonitorContent as the renderer. OwnerScreen keeps its loading flag, snapshot and error in
 * remembered state. It reruns the loader in a LaunchedEffect keyed on the account and a refresh
 * counter, and shows a spinner, an error or the content according to that state. MonitorContent
 * lists an overall status card and then one ServiceCard per service. Both kinds of card turn raw
 * status strings into text and colour through the label and color extensions.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import kotlin.coroutines.cancellation.CancellationException

/**
 * The loader gets the session token as it. Its result becomes the snapshot passed to
 * MonitorContent, and the message of any exception it throws replaces the fallback text.
 */
@Composable
fun ServiceMonitorScreen(app: StreamForgeApp, onBack: () -> Unit) =
    OwnerScreen(app, "Service Monitor", "Unable to load Service Monitor", onBack, { ServiceMonitorClient.load(it) }) { MonitorContent(it) }

@Composable
/**
 * The owner-only admin screens' frame: a header with Refresh and Back; loads with the session token when the
 * account changes or Refresh / Try again is pressed; shows the error with Try again, else the content.
 */
fun <T : Any> OwnerScreen(
    app: StreamForgeApp,
    title: String,
    failure: String,
    onBack: () -> Unit,
    load: suspend (String) -> T,
    content: @Composable (T) -> Unit,
) {
    // This is collected as state, so signing in or switching account recomposes and, through the
    // effect keys, reloads.
    val account by app.accountManager.state.collectAsState()
    // Only changes to this counter matter: each Refresh or Try again press adds one, which gives
    // the effect a new key and restarts it.
    var refreshKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var snapshot by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reloads when the account changes or Refresh / Try again bumps refreshKey.
    LaunchedEffect(account.signedIn, account.accountId, refreshKey) {
        // Clearing all three first makes every run show the spinner, and stops an earlier error or
        // another account's snapshot from lingering.
        loading = true
        error = null
        snapshot = null
        // The token is fetched again on every run. A null or blank token counts the same as being
        // signed out.
        val token = app.accountManager.sessionTokenForPasskeys()
        if (!account.signedIn || token.isNullOrBlank()) {
            error = "Sign in to your Cinemize owner account first."
            loading = false
            return@LaunchedEffect
        }
        // runCatching also catches the CancellationException thrown when a key change cancels this
        // run. onFailure rethrows it so the cancellation goes through instead of showing as an
        // error. Any other failure that has no message falls back to the failure text.
        runCatching { load(token) }
            .onSuccess { snapshot = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: failure }
        loading = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF202A3F)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { refreshKey += 1 }) { Text("Refresh") }
                TextButton(onClick = onBack) { Text("Back") }
            }
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                // This local copy lets the else branch smart-cast it to non-null T, which a
                // delegated var cannot be.
                val loaded = snapshot
                when {
                    // Because loading is tested first, the error view only appears after a run has
                    // finished without a snapshot.
                    loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    loaded == null -> Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The failure text is used here only when no error message was set.
                        Text(error ?: failure, color = Color(0xFFFF8080))
                        Button(onClick = { refreshKey += 1 }) { Text("Try again") }
                    }
                    else -> content(loaded)
                }
            }
        }
    }
}

@Composable
fun OverallStatusCard(status: String, updatedAt: String?) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Overall status", style = MaterialTheme.typography.labelSmall)
            Text(status.label, color = status.color, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
            if (updatedAt != null) {
                Text("Updated $updatedAt", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// Status words the monitor sends; anything else is shown as sent, capitalised.
val String.label: String
    get() = when (lowercase()) {
        "ok", "healthy" -> "OK"
        "attention", "warning" -> "Attention"
        "critical", "over" -> "Critical"
        "unavailable" -> "Unavailable"
        else -> replaceFirstChar { it.uppercase() }
    }

/**
 * This matches status words case-insensitively, the same way label does, so "WARNING" gets the
 * attention colour. Unlike label, it has no separate case for "unavailable", which gets the
 * default colour like any unknown word.
 */
val String.color: Color
    get() = when (lowercase()) {
        "ok", "healthy" -> Color(0xFF7EE081)
        "attention", "warning" -> Color(0xFFFFC857)
        "critical", "over" -> Color(0xFFFF8080)
        else -> Color(0xFFB7C2CC)
    }

@Composable
fun MonitorContent(snapshot: ServiceMonitorSnapshot) {
    // The overall card is the first list item, so it scrolls away with the services instead of
    // staying fixed at the top.
    LazyColumn {
        item { OverallStatusCard(snapshot.overallStatus, snapshot.updatedAt) }
        // No key is given, so the list identifies each service card by its position.
        items(snapshot.services) { item -> ServiceCard(item) }
    }
}

@Composable
fun ServiceCard(item: ServiceMonitorItem) {
    // The text and colour both come from the same status string: for example, "Healthy" shows as
    // OK in the ok colour.
    val statusLabel = item.status.label
    val statusColor = item.status.color
    Card {
        Column {
            Row {
                Text(text = item.name)
                // Status badge
                Surface {
                    Text(
                        text = statusLabel,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusColor,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}
