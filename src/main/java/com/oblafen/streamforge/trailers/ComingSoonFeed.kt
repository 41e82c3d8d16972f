/*
 * Loads preview videos from the library state, the catalog and the recommendations through a
 * client and shows them one at a time in an embedded YouTube player, with controls to step
 * through, mute, open or reject the current entry. Whether the card is shown and whether it is
 * muted are kept in shared preferences, so both choices survive restarts. The load restarts
 * whenever library contents, recommendations, the refresh key, the retry counter or the awaiting
 * flag change. A separate dialog loads and plays one title's trailer using the same player and
 * loading card. A helper pulls YouTube video ids out of URLs or bare ids.
 */
package com.oblafen.streamforge.trailers

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.delay

/**
 * Preference file and keys for card visibility and mute state; both are read once when the section
 * is first composed and written again on every toggle.
 */
private const val PREFS = "for_you_preview_v2"
private const val PREF_VISIBLE = "visible"
private const val PREF_MUTED = "muted"
private const val PREVIEW_ENDPOINT = "https://previews.example/coming-soon"
private const val PREVIEW_LIMIT = 8

/**
 * Picks one of four views in this order: the hidden notice, the loading card, the empty or error
 * card, or the player. Each earlier view returns before the later ones are built.
 */
@Composable
fun ComingSoonSection(
    libraryState: LibraryState,
    catalog: List<StremioMetaItem>,
    recommendedItems: List<StremioMetaItem> = emptyList(),
    refreshKey: Int = 0,
    awaitingRecommendations: Boolean = false,
    onOpen: (StremioMetaItem) -> Unit,
    onNotInterested: (StremioMetaItem) -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered per context, so the preferences are not looked up again on every recomposition.
    val prefs = remember(context) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // Remembered without keys, so a single client serves every reload while the section stays
    // composed.
    val client = remember { PreviewClient() }

    // Hidden is the inverse of the stored visible flag; a missing key reads as visible, so the
    // card shows by default, while sound starts muted by default.
    var dismissed by remember { mutableStateOf(!prefs.getBoolean(PREF_VISIBLE, true)) }
    var muted by remember { mutableStateOf(prefs.getBoolean(PREF_MUTED, true)) }
    var videos by remember { mutableStateOf<List<PreviewVideo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Position in videos; it must stay within 0..lastIndex, so every change to videos is followed
    // by a clamp.
    var index by remember { mutableIntStateOf(0) }
    // Used only as an effect key; bumping it restarts the load with unchanged inputs.
    var retry by remember { mutableIntStateOf(0) }

    // Deduplicates favorites, history and liked by type and id into one string, so the load reruns
    // only when that set changes. For example, favorites [movie:a] and history [movie:a, series:b]
    // give "movie:a|series:b".
    val favKey = remember(
        libraryState.favorites, libraryState.history, libraryState.liked,
    ) {
        (libraryState.favorites + libraryState.history + libraryState.liked)
            .distinctBy { "${it.type}:${it.id}" }
            .joinToString("|") { "${it.type}:${it.id}" }
    }

    // Includes each trailer URL, so a recommendation whose trailer changes also restarts the load,
    // not only a change of ids.
    val recKey = remember(recommendedItems) {
        recommendedItems.joinToString("|") { "${it.type}:${it.id}:${it.trailerUrl.orEmpty()}" }
    }

    // Runs even while the card is hidden, because it sits before the hidden check; reopening the
    // card then shows videos that were already fetched.
    LaunchedEffect(favKey, recKey, refreshKey, retry, awaitingRecommendations) {
        // Stay in the loading state until recommendations have arrived.
        if (awaitingRecommendations && recommendedItems.isEmpty()) {
            loading = true
            error = null
            return@LaunchedEffect
        }

        loading = true
        error = null
        // Suspends inside the effect's coroutine; if a key changes mid-load, the coroutine is
        // cancelled and the stale result is never written.
        val result = client.load(libraryState, catalog, recommendedItems)
        // Drops repeats of the same YouTube id and reshuffles, so each reload gives a new order
        // while the position number is kept.
        videos = result.videos.distinctBy { it.youtubeVideoId }.shuffled()
        error = result.error
        // Keeps the old position but clamps it to the new list; index 5 with 3 videos becomes 2,
        // and an empty list gives 0.
        index = index.coerceIn(0, (videos.size - 1).coerceAtLeast(0))
        loading = false
    }

    if (dismissed) {
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF2B3550)),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Preview videos hidden", fontWeight = FontWeight.Bold)
                    Text(
                        "Recommendations are still available below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Only shows the card again; the videos already loaded in the background appear
                // without a new request.
                FilledTonalIconButton(
                    onClick = {
                        dismissed = false
                        prefs.edit().putBoolean(PREF_VISIBLE, true).apply()
                    },
                ) { Icon(NavIcons.ArrowRight, null) }
            }
        }
        return
    }

    // Keeps the loading card while recommendations are still awaited and nothing has been loaded
    // to show.
    if (loading || (awaitingRecommendations && recommendedItems.isEmpty() && videos.isEmpty())) {
        PreviewLoadingCard()
        return
    }

    // Reached after a finished load with no videos, or after the user has rejected every entry.
    if (videos.isEmpty()) {
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF2B3550)),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Preview videos",
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    error
                        ?: "No playable preview videos were found right now. Your recommendations are still available below.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Changes the retry key, which cancels and restarts the load effect.
                    Button(onClick = { retry += 1 }) { Text("Try again") }
                    OutlinedButton(
                        onClick = {
                            dismissed = true
                            prefs.edit().putBoolean(PREF_VISIBLE, false).apply()
                        },
                    ) { Text("Hide this until reopened") }
                }
            }
        }
        return
    }

    val hasComingSoon = videos.any { it.kind == PreviewKind.COMING_SOON }
    val hasRecommended = videos.any { it.kind == PreviewKind.RECOMMENDED }
    // With one coming-soon entry and one recommended entry the title reads "Coming soon &
    // recommended"; with only recommended entries it falls through to the last branch.
    val sectionTitle = when {
        hasComingSoon && hasRecommended -> "Coming soon & recommended"
        hasComingSoon -> "Coming soon"
        else -> "Recommended videos"
    }

    // Videos is non-empty here and index was clamped after every change, so this lookup stays in
    // range.
    val item = videos[index]
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2B3550)),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        sectionTitle,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        item.title,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        previewSubtitle(item),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(
                    onClick = {
                        dismissed = true
                        prefs.edit().putBoolean(PREF_VISIBLE, false).apply()
                    },
                ) { Icon(NavIcons.Close, null) }
            }

            // The same player view is kept across entries; a new id only loads a different video
            // into it.
            YouTubePreviewPlayer(item.youtubeVideoId, muted)

            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Wraps around: from index 0 of 4 entries it moves to index 3. Both arrows are
                // disabled when there is a single entry.
                FilledTonalIconButton(
                    onClick = {
                        index = if (index <= 0) videos.lastIndex else index - 1
                    },
                    enabled = videos.size > 1,
                ) { Icon(NavIcons.ArrowLeft, "Previous preview") }

                Text(
                    "${index + 1}/${videos.size}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                FilledTonalIconButton(
                    onClick = {
                        index = if (index >= videos.lastIndex) 0 else index + 1
                    },
                    enabled = videos.size > 1,
                ) { Icon(NavIcons.ArrowRight, "Next preview") }

                // Flips the state the player effect watches and saves it, so the next session
                // starts with the same setting.
                FilledTonalIconButton(
                    onClick = {
                        muted = !muted
                        prefs.edit().putBoolean(PREF_MUTED, muted).apply()
                    },
                ) {
                    Icon(
                        if (muted) NavIcons.VolumeOff else NavIcons.VolumeOn,
                        null,
                    )
                }

                // Builds a minimal meta item from the preview's id, type and title for the caller
                // to open.
                TextButton(onClick = { onOpen(StremioMetaItem(item.mediaId, item.mediaType, item.title)) }) {
                    Text(if (item.kind == PreviewKind.COMING_SOON) "Open details" else "Open")
                }

                // Reports the entry and removes it from this session's list only; the next reload
                // may bring it back. Removing index 2 of 3 leaves 2 entries and clamps the index
                // to 1, and removing the last entry shows the empty card.
                IconButton(
                    onClick = {
                        onNotInterested(StremioMetaItem(item.mediaId, item.mediaType, item.title))
                        videos = videos.filterIndexed { i, _ -> i != index }
                        index = index.coerceIn(0, (videos.size - 1).coerceAtLeast(0))
                    },
                ) { Icon(NavIcons.NotInterested, "Not interested") }
            }
        }
    }
}

/**
 * Recommended entries get a fixed label. Others join the available parts with bullets, for example
 * a series with season 2, episode 5, no release date and type "Teaser" gives "S2 E5 • Teaser".
 */
private fun previewSubtitle(video: PreviewVideo): String {
    if (video.kind == PreviewKind.RECOMMENDED) {
        return "Recommended for you • ${video.trailerType}"
    }
    // The season and episode label is built only for series; for other types it stays blank and is
    // dropped below.
    val episodeLabel = if (video.mediaType == "series") {
        listOfNotNull(
            video.season?.let { "S$it" },
            video.episode?.let { "E$it" },
        ).joinToString(" ")
    } else ""
    return listOfNotNull(
        episodeLabel.ifBlank { null },
        video.releaseDate,
        video.trailerType,
    ).joinToString(" • ")
}

/**
 * Cycles through five messages every 1100 ms, wrapping from the last back to the first, so a full
 * cycle takes 5.5 s.
 */
@Composable
private fun PreviewLoadingCard() {
    val messages = remember {
        listOf(
            "Opening the trailer vault…",
            "Rolling the previews…",
            "Checking what’s coming next…",
            "Finding trailers worth showing…",
            "Loading the projector…",
        )
    }
    var messageIndex by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the loop starts once and is cancelled only when the card leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1100)
            messageIndex = (messageIndex + 1) % messages.size
        }
    }

    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2B3550)),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                messages[messageIndex],
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Preparing your preview lineup",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Hosts a YouTube player view whose player arrives asynchronously; the id and mute effects do
 * nothing until onReady stores that player, and after that they follow every change.
 */
@Composable
private fun YouTubePreviewPlayer(videoId: String, muted: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentVideoId = rememberUpdatedState(videoId)
    // Kept in state so the dispose block and the effects can reach the view and player created
    // inside the factory callback.
    var playerView by remember { mutableStateOf<YouTubePlayerView?>(null) }
    var youTubePlayer by remember { mutableStateOf<YouTubePlayer?>(null) }

    // Release runs when the player leaves composition or the lifecycle owner changes; pause runs
    // only after onReady has delivered a player.
    DisposableEffect(lifecycleOwner) {
        onDispose {
            val view = playerView
            val player = youTubePlayer
            player?.pause()
            if (view != null) {
                lifecycleOwner.lifecycle.removeObserver(view)
                view.release()
            }
        }
    }

    // Rerun when the player first becomes ready and on every later id change; before that, the
    // null check skips the effect.
    LaunchedEffect(youTubePlayer, videoId) {
        val player = youTubePlayer ?: return@LaunchedEffect
        player.loadVideo(videoId, 0f)
    }

    LaunchedEffect(youTubePlayer, muted) {
        val player = youTubePlayer ?: return@LaunchedEffect
        if (muted) player.mute() else player.unMute()
    }

    // The factory runs once per view; it registers the view as a lifecycle observer, so playback
    // follows the host's lifecycle until the dispose block removes the observer again.
    AndroidView(
        factory = { context ->
            YouTubePlayerView(context).apply {
                playerView = this
                lifecycleOwner.lifecycle.addObserver(this)
                addYouTubePlayerListener(
                    object : AbstractYouTubePlayerListener() {
                        override fun onReady(readyPlayer: YouTubePlayer) {
                            youTubePlayer = readyPlayer
                            // Reads the updated state, so the id loaded here is the one current
                            // when the player becomes ready, not the one captured when the factory
                            // ran.
                            readyPlayer.loadVideo(currentVideoId.value, 0f)
                            if (muted) readyPlayer.mute() else readyPlayer.unMute()
                        }
                    }
                )
            }
        },
        update = { view ->
            if (playerView !== view) {
                playerView = view
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black),
    )
}

internal fun youtubeVideoId(value: String?): String? {
    val raw = value.orEmpty().trim()
    if (raw.isBlank()) return null

    return Regex("^[A-Za-z0-9_-]{6,}$").matchEntire(raw)?.value
        ?: listOf(
            Regex("[?&]v=([A-Za-z0-9_-]{6,})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{6,})"),
            Regex("youtube\\.com/embed/([A-Za-z0-9_-]{6,})"),
            Regex("youtube\\.com/shorts/([A-Za-z0-9_-]{6,})"),
        ).firstNotNullOfOrNull { regex ->
            regex.find(raw)?.groupValues?.getOrNull(1)
        }
}

/**
 * Fetches a single trailer for the given item when the dialog opens and shows the loading card, an
 * error text or the player.
 */
@Composable
fun TitleTrailerDialog(
    item: StremioMetaItem,
    onDismiss: () -> Unit,
) {
    val client = remember { PreviewClient() }
    // Keyed on id and type, so the result, loading and error state reset when another item is
    // passed in; mute is not keyed, starts unmuted and keeps its value across items.
    var video by remember(item.id, item.type) { mutableStateOf<PreviewVideo?>(null) }
    var loading by remember(item.id, item.type) { mutableStateOf(true) }
    var error by remember(item.id, item.type) { mutableStateOf<String?>(null) }
    var muted by remember { mutableStateOf(false) }

    // Also keyed on the trailer URL, so a changed trailer for the same item triggers a new fetch.
    LaunchedEffect(item.id, item.type, item.trailerUrl) {
        loading = true
        val result = client.loadSingle(item)
        // Only the first returned video is used.
        video = result.videos.firstOrNull()
        error = result.error
        loading = false
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF2B3550)),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${item.name} trailer",
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = onDismiss) { Icon(NavIcons.Close, null) }
                }

                when {
                    loading -> PreviewLoadingCard()
                    video == null -> Text(
                        error ?: "No playable trailer was found.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> YouTubePreviewPlayer(video!!.youtubeVideoId, muted)
                }

                // The mute toggle exists only in this dialog's state and is not saved to
                // preferences.
                if (video != null) {
                    OutlinedButton(
                        onClick = { muted = !muted },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(if (muted) NavIcons.VolumeOff else NavIcons.VolumeOn, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (muted) "Unmute trailer" else "Mute trailer")
                    }
                }
            }
        }
    }
}
