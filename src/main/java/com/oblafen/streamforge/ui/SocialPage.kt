package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialFeedItem
import com.oblafen.streamforge.social.SocialPrivacy
import com.oblafen.streamforge.social.SocialProfileDetails
import com.oblafen.streamforge.social.SocialProfileSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings -> Social for the account's active profile: the community header, then the tab's list
 * (feed, people search, privacy, connections) and the profile dialog of whoever was opened.
 */
@Composable
internal fun SocialPage(profileId: String, onOpenTitle: (String, String, String) -> Unit) {
    val context = LocalContext.current
    val client = remember(context) { SocialClient(context) }
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(SocialTab.FEED) }
    val loading = remember { mutableStateOf(false) }
    val dashboard = remember(profileId) { mutableStateOf(SocialDashboard()) }
    val privacy = remember(profileId) { mutableStateOf(SocialPrivacy()) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val selectedProfile = remember { mutableStateOf<SocialProfileDetails?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<SocialProfileSummary>>(emptyList()) }
    LaunchedEffect(profileId) { socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError) }
    // People are searched as the name is typed; a newer query cancels the older search.
    LaunchedEffect(profileId, searchQuery.value) {
        val query = searchQuery.value.trim()
        if (query.isBlank()) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        val result = client.search(profileId, query)
        searchResults.value = result.value.orEmpty()
        actionError.value = result.error
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SocialPageProfileItem(profileId, scope, loading, client, dashboard, privacy, actionError) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(SocialTab.entries.size) { TabChipItem(SocialTab.entries, tab)(this, it) }
            }
        }
        (actionError.value ?: dashboard.value.error)?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        if (loading.value) item { Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        when (tab.value) {
            SocialTab.FEED -> {
                val feed = dashboard.value.feed
                if (feed.isEmpty()) item { SocialEmptyText("Nothing from the people you follow yet.") }
                items(feed.size) { SocialFeedItemContent(feed, scope, client, profileId, onOpenTitle, selectedProfile, actionError)(this, it) }
            }
            SocialTab.FIND -> {
                item { SocialSearchFieldItem(searchQuery)(this) }
                val results = searchResults.value
                items(results.size) {
                    SocialProfileSummaryItemContent(results, scope, client, profileId, selectedProfile, actionError, dashboard, privacy, searchQuery, searchResults, loading)(this, it)
                }
            }
            SocialTab.PRIVACY -> {
                item {
                    SettingSwitch("Discoverable", "Let people find this profile in search.", privacy.value.discoverable) {
                        privacy.value = privacy.value.copy(discoverable = it)
                    }
                }
                item { SocialVisibilityPicker("Favorites", privacy.value.favorites) { privacy.value = privacy.value.copy(favorites = it) } }
                item { SocialVisibilityPicker("Likes", privacy.value.likes) { privacy.value = privacy.value.copy(likes = it) } }
                item { SocialVisibilityPicker("Ratings", privacy.value.ratings) { privacy.value = privacy.value.copy(ratings = it) } }
                item { SocialVisibilityPicker("Activity", privacy.value.activity) { privacy.value = privacy.value.copy(activity = it) } }
                item { CurrentlyWatchingPicker(privacy)(this) }
                item { WatchHistoryPicker(privacy)(this) }
                item { SavePrivacyButton(scope, client, profileId, privacy, dashboard, actionError, loading)(this) }
            }
            SocialTab.CONNECTIONS -> {
                val requests = dashboard.value.requests
                item { SocialSectionTitle("Friend requests") }
                if (requests.isEmpty()) item { SocialEmptyText("No friend requests.") }
                items(requests.size) {
                    SocialFriendRequestsItemContent(requests, scope, client, profileId, dashboard, privacy, selectedProfile, actionError, loading)(this, it)
                }
                socialConnections("Friends", dashboard.value.friends, scope, client, profileId, selectedProfile, actionError)
                socialConnections("Following", dashboard.value.following, scope, client, profileId, selectedProfile, actionError)
            }
        }
    }
    selectedProfile.value?.let { details ->
        SocialProfileDialog(
            details = details,
            onDismiss = { selectedProfile.value = null },
            onFollow = { follow ->
                scope.launch {
                    val error = client.follow(profileId, details.profile.id, follow).error
                    actionError.value = error
                    if (error == null) openProfile(scope, client, profileId, selectedProfile, actionError, details.profile.id)
                    socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError)
                }
            },
            onAddFriend = {
                scope.launch {
                    val error = client.sendFriendRequest(profileId, details.profile.id).error
                    actionError.value = error
                    if (error == null) openProfile(scope, client, profileId, selectedProfile, actionError, details.profile.id)
                    socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError)
                }
            },
        )
    }
}

private fun LazyListScope.socialConnections(
    title: String,
    people: List<SocialProfileSummary>,
    scope: CoroutineScope,
    client: SocialClient,
    profileId: String,
    selectedProfile: MutableState<SocialProfileDetails?>,
    actionError: MutableState<String?>,
) {
    item { SocialSectionTitle(title) }
    if (people.isEmpty()) item { SocialEmptyText("Nobody yet.") }
    items(people.size) { SocialPageItemContent(people, scope, client, profileId, selectedProfile, actionError)(this, it) }
}

@Composable
private fun SocialSectionTitle(title: String) {
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SocialEmptyText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Loads the dashboard (profile, feed, requests, connections) and the saved privacy into the page's states. */
internal fun socialPageRefresh(
    profileId: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: SocialClient,
    dashboard: MutableState<SocialDashboard>,
    privacy: MutableState<SocialPrivacy>,
    actionError: MutableState<String?>,
) {
    loading.value = true
    scope.launch {
        val loaded = client.loadDashboard(profileId)
        dashboard.value = loaded
        if (loaded.profile != null) privacy.value = loaded.privacy
        if (loaded.error != null) actionError.value = loaded.error
        loading.value = false
    }
}

/** Opens another profile as the viewer's profile sees it; the dialog shows it. */
internal fun openProfile(
    scope: CoroutineScope,
    client: SocialClient,
    activeProfileId: String,
    selectedProfile: MutableState<SocialProfileDetails?>,
    actionError: MutableState<String?>,
    targetProfileId: String,
) {
    scope.launch {
        val result = client.loadProfile(activeProfileId, targetProfileId)
        result.value?.let { selectedProfile.value = it }
        actionError.value = result.error
    }
}

/** Runs a friend-request answer, shows its error, then reloads the dashboard. */
internal suspend fun runFriendRequestAction(
    action: suspend () -> com.oblafen.streamforge.social.SocialResult<*>,
    actionError: MutableState<String?>,
    coroutineScope: CoroutineScope,
    loading: MutableState<Boolean>,
    dashboard: MutableState<SocialDashboard>,
    privacy: MutableState<SocialPrivacy>,
    profileId: String,
    client: SocialClient,
) {
    actionError.value = action().error
    socialPageRefresh(profileId, coroutineScope, loading, client, dashboard, privacy, actionError)
}

/** One of the privacy choices: who sees this part of the profile. */
@Composable
internal fun SocialVisibilityPicker(label: String, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (value in listOf("public", "friends", "private")) {
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(value.replaceFirstChar { it.uppercase() }) },
                )
            }
        }
    }
}

internal class SelectTab(private val tab: SocialTab, private val tabState: MutableState<SocialTab>) : () -> Unit {
    override fun invoke() {
        tabState.value = tab
    }
}

@Composable
internal fun TabChipLabel(tab: SocialTab) {
    Text(
        when (tab) {
            SocialTab.FEED -> "Feed"
            SocialTab.FIND -> "Find people"
            SocialTab.PRIVACY -> "Privacy"
            SocialTab.CONNECTIONS -> "Connections"
        },
    )
}

/** A friend or followed profile; a tap opens it. */
@Composable
internal fun SocialConnectionCard(person: SocialProfileSummary, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Panel),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(person.name, fontWeight = FontWeight.Bold)
            Text("@${person.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One feed entry: who did what with which title; the name opens the profile, Open the title. */
@Composable
internal fun SocialFeedCard(item: SocialFeedItem, onClick: () -> Unit, onOpenTitle: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable(onClick = onClick)) {
                Text(item.name, fontWeight = FontWeight.Bold)
                val what = when (item.category) {
                    "favorite" -> "saved"
                    "like" -> "liked"
                    "rating" -> "rated ${item.rating ?: ""}/10"
                    "currently_watching" -> "is watching"
                    "watched" -> "watched"
                    "review" -> "reviewed"
                    else -> item.category
                }
                Text("$what ${item.mediaTitle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(onClick = onOpenTitle) { Text("Open") }
        }
    }
}

/** A search result: follow and add-friend act at once; the search and the dashboard then reload. */
@Composable
internal fun SocialProfileSummaryCard(
    coroutineScope: CoroutineScope,
    client: SocialClient,
    profileId: String,
    summary: SocialProfileSummary,
    dashboard: MutableState<SocialDashboard>,
    privacy: MutableState<SocialPrivacy>,
    actionError: MutableState<String?>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<SocialProfileSummary>>,
    loading: MutableState<Boolean>,
) {
    val act: (suspend () -> String?) -> Unit = { action ->
        coroutineScope.launch {
            actionError.value = action()
            searchResults.value = client.search(profileId, searchQuery.value.trim()).value ?: searchResults.value
            socialPageRefresh(profileId, coroutineScope, loading, client, dashboard, privacy, actionError)
        }
    }
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Text(summary.name, fontWeight = FontWeight.Bold)
        Text("@${summary.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { act { client.follow(profileId, summary.id, !summary.following).error } }) {
            Text(if (summary.following) "Unfollow" else "Follow")
        }
        TextButton(
            onClick = { act { client.sendFriendRequest(profileId, summary.id).error } },
            enabled = !summary.friend && !summary.requestSent,
        ) {
            Text(if (summary.friend) "Friends" else if (summary.requestSent) "Requested" else "Add friend")
        }
        }
    }
}

/** Another profile as its privacy lets the viewer see it, with follow and add friend. */
@Composable
internal fun SocialProfileDialog(
    details: SocialProfileDetails,
    onDismiss: () -> Unit,
    onFollow: (Boolean) -> Unit,
    onAddFriend: () -> Unit,
) {
    val byCategory = details.items.groupBy { it.category }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${details.profile.name}  @${details.profile.handle}") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item { SocialProfileDialogActions(onFollow, details, onAddFriend) }
                val favorites = byCategory["favorite"].orEmpty()
                val likes = byCategory["like"].orEmpty()
                val watching = byCategory["currently_watching"].orEmpty()
                val watched = byCategory["watched"].orEmpty()
                if (favorites.isNotEmpty()) item { SocialSectionTitle("Favorites") }
                items(favorites.size) { SocialProfileFavoriteItem(favorites)(this, it) }
                if (likes.isNotEmpty()) item { SocialSectionTitle("Likes") }
                items(likes.size) { SocialProfileLikeItem(likes)(this, it) }
                if (watching.isNotEmpty()) item { SocialSectionTitle("Watching now") }
                items(watching.size) { SocialProfileWatchingItem(watching)(this, it) }
                if (watched.isNotEmpty()) item { SocialSectionTitle("Watched") }
                items(watched.size) { SocialProfileWatchedItem(watched)(this, it) }
                if (details.ratings.isNotEmpty()) item { SocialSectionTitle("Ratings") }
                items(details.ratings) { Text("${it.mediaTitle} • ${it.rating ?: "–"}/10") }
                if (details.items.isEmpty() && details.ratings.isEmpty()) item { SocialEmptyText("Nothing shared with you yet.") }
            }
        },
        confirmButton = { OutlinedButton(onClick = onDismiss) { Text("Close") } },
    )
}
