/*
 * Resolves streams for each episode of a series, picks one direct HTTP(S) source per episode from
 * the library's download preferences, and hands it to the app's offline download queue, reporting
 * progress in a single low-priority notification. enqueueEpisodes runs the whole batch on an IO
 * coroutine: per episode it updates the notification, asks the stremio client for streams, filters
 * them through pickDownloadSource, then enqueues a per-episode copy of the parent title. The
 * companion selection functions need no instance; the preference-based overloads all end in the
 * four-argument pickDownloadSource.
 */
package com.oblafen.streamforge.downloads

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.R
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.DebridCacheStatus
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Queues downloads for a batch of series episodes. Only direct HTTP(S)
 * sources are picked; magnet streams are skipped.
 */
class SeriesDownloadBatcher(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed batch from cancelling other batches launched in this shared
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun enqueueEpisodes(
        seriesName: String,
        mediaType: String,
        episodes: List<StremioVideo>,
        parent: SavedTitle,
        libraryState: LibraryState,
    ) {
        if (episodes.isEmpty()) return
        // The cast throws on the caller's thread, before anything is launched, if the application
        // is not a StreamForgeApp.
        val app = appContext as StreamForgeApp
        // Keeps the low 16 bits of the hash, so ids fall in 72400..137935; e.g. a hash of 0x12345
        // gives 0x2345 = 9029, id 81429. A second batch for the same parent reuses and overwrites
        // this notification.
        val notificationId = (parent.id.hashCode() and 0xFFFF) + NOTIFICATION_ID_BASE
        // The channel must exist before notify posts to it on Android 8+; re-creating an existing
        // channel does not duplicate it.
        ensureChannel()

        scope.launch {
            CrashLogger.log("series download batch start title=$seriesName count=${episodes.size}")
            notify(
                id = notificationId,
                title = "Downloading $seriesName",
                text = "Finding RD+ sources… 0/${episodes.size}",
                progress = 0,
                max = episodes.size,
                ongoing = true,
            )
            var queued = 0
            var skippedNoSource = 0
            var storageLimitReached = false
            episodes.forEachIndexed { index, video ->
                if (storageLimitReached) {
                    // Once the storage limit is hit, the remaining episodes are counted as skipped
                    // without resolving streams.
                    skippedNoSource++
                    return@forEachIndexed
                }
                // The bar shows episodes already finished (index), while the text names the one in
                // progress (index + 1).
                notify(
                    id = notificationId,
                    title = "Downloading $seriesName",
                    text = "Finding RD+ sources… ${index + 1}/${episodes.size}",
                    progress = index,
                    max = episodes.size,
                    ongoing = true,
                )
                // Any resolve failure becomes an empty list, so that episode falls into the
                // no-source count.
                val streams = runCatching { app.stremioClient.resolveStreams(mediaType, video.id) }.getOrDefault(emptyList())
                val source = pickDownloadSource(streams, libraryState)
                if (source == null) {
                    skippedNoSource++
                    return@forEachIndexed
                }
                // Only the episode identity fields change; every other field is taken from the
                // parent.
                val episodeTitle = parent.copy(
                    videoId = video.id,
                    videoTitle = video.title,
                    season = video.season,
                    episode = video.episode,
                )
                // queued grows only when enqueue returns normally; any thrown error counts the
                // episode as skipped.
                runCatching {
                    app.offlineDownloads.enqueue(episodeTitle, source.url, source.requestHeaders)
                    queued++
                }.onFailure { error ->
                    skippedNoSource++
                    if (error is StorageLimitExceededException) {
                        storageLimitReached = true
                    }
                }
            }

            // Branch order matters: storage-limit cases are checked before the plain counts, e.g.
            // queued 3 with the limit hit and 2 skipped gives "Queued 3 before storage limit · 2
            // skipped".
            val summary = when {
                queued == 0 && storageLimitReached -> "Storage limit reached before any episode queued"
                queued == 0 -> "No RD+ sources found for those episodes"
                storageLimitReached -> "Queued $queued before storage limit · $skippedNoSource skipped"
                skippedNoSource == 0 -> "Queued $queued download${if (queued == 1) "" else "s"}"
                else -> "Queued $queued · $skippedNoSource skipped (no RD+)"
            }
            CrashLogger.log("series download batch done title=$seriesName $summary")
            // A null progress drops the bar, and ongoing false lets the final notification be
            // swiped away and auto-cancel on tap.
            notify(
                id = notificationId,
                title = if (queued > 0) "Downloads queued" else "Downloads",
                text = "$seriesName — $summary",
                progress = null,
                max = 0,
                ongoing = false,
            )
        }
    }

    private fun ensureChannel() {
        // With no NotificationManager the channel is silently not created.
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Series download queue progress"
        }
        manager.createNotificationChannel(channel)
    }

    private fun notify(
        id: Int,
        title: String,
        text: String,
        progress: Int?,
        max: Int,
        ongoing: Boolean,
    ) {
        // On Android 13+ without POST_NOTIFICATIONS every update is a silent no-op; the batch
        // itself still runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val intent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the notification id as request code gives each parent title its own PendingIntent
        // instead of sharing one.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cinemize)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // Progress is clamped to 0..max, and no bar is shown when max is 0.
        if (progress != null && max > 0) {
            builder.setProgress(max, progress.coerceIn(0, max), false)
        }
        NotificationManagerCompat.from(appContext).notify(id, builder.build())
    }

    companion object {
        private const val CHANNEL_ID = "cinemize_downloads"
        private const val NOTIFICATION_ID_BASE = 72400

        /** Pick best playable URL for batch download using the library's download preferences. */
        fun pickDownloadUrl(streams: List<StremioStream>, libraryState: LibraryState): String? =
            pickDownloadSource(streams, libraryState)?.url

        /**
         * Same selection as the LibraryState overload, for callers that pass preferences directly.
         */
        fun pickDownloadUrl(
            streams: List<StremioStream>,
            preferRd: Boolean,
            resolution: String,
            sort: String,
        ): String? = pickDownloadSource(streams, preferRd, resolution, sort)?.url

        fun pickDownloadSource(
            streams: List<StremioStream>,
            libraryState: LibraryState,
        ): DownloadSource? = pickDownloadSource(
            streams = streams,
            preferRd = libraryState.preferredDownloadPreferRd,
            resolution = libraryState.preferredDownloadResolution,
            sort = libraryState.preferredDownloadSort,
        )

        fun pickDownloadSource(
            streams: List<StremioStream>,
            preferRd: Boolean,
            resolution: String,
            sort: String,
        ): DownloadSource? {
            // Magnets are dropped first; with no non-magnet streams there is nothing to pick.
            var pool = streams.filterNot { it.isMagnet }
            if (pool.isEmpty()) return null

            // The cached filter only narrows the pool when at least one cached stream exists,
            // otherwise all streams stay.
            if (preferRd) {
                val cached = pool.filter { it.cacheStatus == DebridCacheStatus.CACHED }
                if (cached.isNotEmpty()) pool = cached
            }

            // The resolution is a preference, not a requirement: an unknown value or no match
            // keeps the whole pool. Input is trimmed and uppercased, so " 4k" matches "4K".
            val resFiltered = when (resolution.trim().uppercase()) {
                "720" -> pool.filter { it.resolutionRank in 720..1079 }
                "1080" -> pool.filter { it.resolutionRank in 1080..2159 }
                "4K", "2160" -> pool.filter { it.resolutionRank >= 2160 }
                else -> emptyList()
            }
            if (resFiltered.isNotEmpty()) pool = resFiltered

            // Any sort value other than "resolution" orders by seeders first, with resolution as
            // the tie-breaker.
            pool = when (sort.trim().uppercase()) {
                "RESOLUTION" -> pool.sortedWith(
                    compareByDescending<StremioStream> { it.resolutionRank }
                        .thenByDescending { it.seeders },
                )
                else -> pool.sortedWith(
                    compareByDescending<StremioStream> { it.seeders }
                        .thenByDescending { it.resolutionRank },
                )
            }

            return pool.firstNotNullOfOrNull { stream ->
                val url = stream.pluginDirectUrl ?: stream.playableInput
                val trimmed = url?.trim().orEmpty()
                if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
                    DownloadSource(trimmed, stream.pluginRequestHeaders)
                } else {
                    null
                }
            }
        }
    }
}
