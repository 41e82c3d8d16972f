/*
 * Keeps a device-local media library in one SharedPreferences file: account and profiles,
 * per-profile favorites, likes, ratings, viewing history, watched markers, collections,
 * new-episode badges, tombstones and playback, subtitle and download preferences. Stored values
 * are JSON text or string sets, and most keys end in the profile id. Each public mutator reads the
 * current value, changes it, writes it back with apply() and then calls refresh(). refresh()
 * rebuilds a whole LibraryState through load() and publishes it on a StateFlow, so the query
 * methods answer from that snapshot rather than from storage. Tombstones written on removal are
 * handed to LibrarySyncPolicy, both when remote libraries and progress are merged in and when
 * load() builds the visible favorites, likes and history.
 */
package com.oblafen.streamforge.library

import android.content.Context
import android.content.Intent
import com.oblafen.streamforge.monitoring.MonitoringScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is kept to open the preferences, to start the share chooser and to pass to
 * MonitoringScheduler.sync.
 */
class LibraryManager(private val context: Context) {

    /**
     * One private preferences file serves all profiles. Per-profile data is separated only by the
     * profile-id suffix in each key, while settings, alert id sets and subtitle languages use
     * fixed keys that every profile shares.
     */
    private val prefs = context.getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)

    /**
     * Runs before _state is initialised because Kotlin executes init blocks and property
     * initialisers in declaration order, so the first load() already sees the seeded language
     * list. The flag makes the seeding happen once; after that an emptied list stays empty in
     * storage and load() substitutes English only in the state.
     */
    init {
        if (!prefs.getBoolean("language_defaults_v2", false)) {
            saveStringList("preferred_subtitle_languages", listOf("English"))
            prefs.edit().putBoolean("language_defaults_v2", true).apply()
        }
    }

    /**
     * The first snapshot is read synchronously during construction, so creating the manager
     * already touches storage; every later snapshot comes from refresh().
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    /**
     * Silently ignores a blank name or a PIN shorter than four characters. With no stored
     * profiles, a profile with id "default" named after the account is created; existing profiles
     * are reused. In both cases the first profile in the list becomes active, replacing any
     * earlier selection.
     */
    fun signIn(name: String, pin: String) {
        val cleanName = name.trim()
        if (cleanName.isBlank() || pin.length < 4) return
        prefs.edit().putString(KEY_ACCOUNT, cleanName).putString(KEY_PIN, pin).apply()
        val existing = loadProfiles()
        val profiles = if (existing.isEmpty()) listOf(LocalProfile("default", cleanName)) else existing
        saveProfiles(profiles)
        prefs.edit().putString(KEY_ACTIVE_PROFILE, profiles.first().id).apply()
        refresh()
    }

    /**
     * Only the account name and PIN are removed. Profiles, the active profile and all per-profile
     * library data stay stored, so load() still returns the same lists, with signedIn false.
     */
    fun signOut() {
        prefs.edit()
            .remove(KEY_ACCOUNT)
            .remove(KEY_PIN)
            .apply()
        refresh()
    }

    /**
     * The new id is the current time in milliseconds with a "p_" prefix. The profile is appended
     * to the list and made active at once; blank names are ignored.
     */
    fun addProfile(name: String) {
        val cleanName = name.trim()
        if (cleanName.isBlank()) return
        val profiles = loadProfiles().toMutableList()
        val id = "p_${System.currentTimeMillis()}"
        profiles += LocalProfile(id, cleanName)
        saveProfiles(profiles)
        prefs.edit().putString(KEY_ACTIVE_PROFILE, id).apply()
        refresh()
    }

    /**
     * The id is stored as given and becomes the suffix of every per-profile key that load() reads
     * next.
     */
    fun selectProfile(id: String) {
        prefs.edit().putString(KEY_ACTIVE_PROFILE, id).apply()
        refresh()
    }

    /**
     * Matches by id and type together. Removing records a "favorite" tombstone; adding clears such
     * tombstones, stamps savedAt with the current time and puts the title first. The favorites
     * list has no size cap here.
     */
    fun toggleFavorite(item: SavedTitle) {
        val profileId = activeProfileId() ?: return
        val key = "favorites_$profileId"
        val favorites = readTitles(key).toMutableList()
        val index = favorites.indexOfFirst { it.id == item.id && it.type == item.type }
        var tombstones = readTombstones(profileId)
        if (index >= 0) {
            favorites.removeAt(index)
            tombstones = LibrarySyncPolicy.addTombstone(tombstones, "favorite", item.type, item.id)
        } else {
            favorites.add(0, item.copy(savedAt = System.currentTimeMillis()))
            tombstones = LibrarySyncPolicy.clearTombstones(tombstones, "favorite", item.type, item.id)
        }
        // Tombstones are written before the list, and both before refresh(), so the snapshot built
        // by load() sees both changes together.
        writeTombstones(profileId, tombstones)
        writeTitles(key, favorites)
        refresh()
    }

    /**
     * Moves an existing favorite to the front with a fresh savedAt. It does nothing when the title
     * is not a favorite and leaves tombstones alone.
     */
    fun bumpFavoriteToFront(id: String, type: String) {
        val profileId = activeProfileId() ?: return
        val key = "favorites_$profileId"
        val favorites = readTitles(key).toMutableList()
        val index = favorites.indexOfFirst { it.id == id && it.type == type }.takeIf { it >= 0 } ?: return
        val item = favorites.removeAt(index).copy(savedAt = System.currentTimeMillis())
        favorites.add(0, item)
        writeTitles(key, favorites)
        refresh()
    }

    /**
     * Same toggle and tombstone handling as toggleFavorite, under the "like" category. The ratings
     * map is not changed, so isLiked can still answer true after unliking a title rated 6 or more.
     */
    fun toggleLike(item: SavedTitle) {
        val profileId = activeProfileId() ?: return
        val key = "liked_$profileId"
        val likes = readTitles(key).toMutableList()
        val index = likes.indexOfFirst { it.id == item.id && it.type == item.type }
        var tombstones = readTombstones(profileId)
        if (index >= 0) {
            likes.removeAt(index)
            tombstones = LibrarySyncPolicy.addTombstone(tombstones, "like", item.type, item.id)
        } else {
            likes.add(0, item.copy(savedAt = System.currentTimeMillis()))
            tombstones = LibrarySyncPolicy.clearTombstones(tombstones, "like", item.type, item.id)
        }
        writeTombstones(profileId, tombstones)
        // Keeps the 200 most recent likes; new likes go to index 0, so the oldest fall off the
        // end.
        val capped = likes.take(200)
        writeTitles(key, capped)
        refresh()
    }

    /**
     * Answers from the current snapshot: a stored rating of 6 or more decides first, otherwise
     * membership in the liked list. A title rated 4 that toggleLike later added to the liked list
     * still counts as liked.
     */
    fun isLiked(id: String, type: String): Boolean {
        val rating = ratingFor(id, type)
        if (rating != null && rating >= 6) return true // a ≥6/10 rating counts as liked
        return _state.value.liked.any { it.id == id && it.type == type }
    }

    /** Hide a recommended title from personalised suggestions without rating it. */
    fun dismissRecommendation(item: SavedTitle) {
        // Dismissing a title again moves it to the front instead of duplicating it. The list is
        // per profile, keeps the 300 newest entries and gets no tombstone.
        val profileId = activeProfileId() ?: return
        val key = "dismissed_recommendations_$profileId"
        val dismissed = readTitles(key)
            .filterNot { it.id == item.id && it.type == item.type }
            .toMutableList()
        dismissed.add(0, item.copy(savedAt = System.currentTimeMillis()))
        writeTitles(key, dismissed.take(300))
        refresh()
    }

    /** Recommends a title to a friend through the device's share sheet. */
    fun recommendToFriend(id: String, name: String) {
        // A plain-text ACTION_SEND wrapped in a chooser; nothing is stored and no state changes.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Recommended on Cinemize")
            .putExtra(Intent.EXTRA_TEXT, "I think you'd like \"$name\". Find it in Cinemize.")
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context
        // rather than an Activity, and starting an activity from a non-Activity context requires a
        // new task.
        context.startActivity(Intent.createChooser(send, "Recommend $name").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Clear the whole history, leaving tombstones for unfinished titles so sync cannot bring them back. */
    fun clearViewingHistory() {
        // Only entries that are unfinished and have progress get a "continue_watching" tombstone,
        // keyed down to the episode by videoId; completed entries are dropped without one. Watched
        // tokens live under a separate key and are not touched, so watched state survives the
        // clear.
        val profileId = activeProfileId() ?: return
        var tombstones = readTombstones(profileId)
        readTitles("history_$profileId")
            .filter { it.watchedAt == null && it.playbackPositionMs > 0L }
            .forEach { item ->
                tombstones = LibrarySyncPolicy.addTombstone(
                    tombstones,
                    "continue_watching",
                    item.type,
                    item.id,
                    item.videoId,
                )
            }
        writeTombstones(profileId, tombstones)
        writeTitles("history_$profileId", emptyList())
        refresh()
    }

    /** Remove one title/episode from Continue Watching while leaving completion state separate. */
    fun clearPlaybackProgress(id: String, type: String, videoId: String? = null) {
        // The tombstone is written first and carries videoId, which is null when the whole title
        // is being cleared.
        val profileId = activeProfileId() ?: return
        writeTombstones(
            profileId,
            LibrarySyncPolicy.addTombstone(
                readTombstones(profileId),
                "continue_watching",
                type,
                id,
                videoId,
            ),
        )
        val key = "history_$profileId"
        // Removes only unfinished entries (watchedAt null). With videoId null every unfinished row
        // of the title goes; with a videoId, rows for that episode and rows without a videoId go.
        // Example: clearing "e2" removes unfinished e2 rows and title-level rows, but keeps an
        // unfinished "e1" row and all completed rows.
        val history = readTitles(key).filterNot { item ->
            item.id == id && item.type == type && item.watchedAt == null &&
                (videoId == null || item.videoId == videoId || item.videoId.isNullOrBlank())
        }
        writeTitles(key, history)
        refresh()
    }
    /**
     * Toggles the title-level watched token and, for a series, every remembered episode token in
     * the same direction. Marking a series watched before any episode list is remembered stores a
     * pending mark-all token instead, which rememberKnownEpisodes applies later; unmarking, or
     * marking with known episodes, removes that token.
     */
    fun toggleWatched(item: SavedTitle) {
        val profileId = activeProfileId() ?: return
        val key = "watched_$profileId"
        // The set returned by getStringSet is copied before editing, since SharedPreferences does
        // not allow the returned instance to be modified.
        val watched = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        // add() returns false when the token is already present, which is how the current state is
        // detected; in that case the token is removed again. For an unwatched title add succeeds,
        // wasWatched is false and the token stays.
        val wasWatched = !watched.add(watchedToken(item.id, item.type))
        if (wasWatched) watched.remove(watchedToken(item.id, item.type))

        // For a series, toggling the parent also toggles every known episode. With no known
        // episodes yet, marking is deferred until the episode list is remembered.
        val knownEpisodeIds = if (item.type == "series") {
            prefs.getStringSet("known_episodes_${profileId}_${item.type}_${item.id}", emptySet()).orEmpty()
        } else {
            emptySet()
        }
        if (item.type == "series") {
            knownEpisodeIds.forEach { videoId ->
                val token = watchedToken(item.id, item.type, videoId)
                if (wasWatched) watched.remove(token) else watched.add(token)
            }
            val pendingKey = "pending_mark_all_series_$profileId"
            val pending = prefs.getStringSet(pendingKey, emptySet()).orEmpty().toMutableSet()
            val pendingToken = "${item.type}:${item.id}"
            if (!wasWatched && knownEpisodeIds.isEmpty()) pending.add(pendingToken) else pending.remove(pendingToken)
            prefs.edit().putStringSet(pendingKey, pending).apply()
        }
        // Stored as a new HashSet, so the value handed to the editor is separate from the set
        // edited above.
        prefs.edit().putStringSet(key, HashSet(watched)).apply()

        val historyKey = "history_$profileId"
        val existing = readTitles(historyKey).toMutableList()
        // Drops every existing pure marker of this title (watched, with zero position and zero
        // duration) across all episodes, so toggling never stacks markers; rows with real playback
        // progress stay.
        existing.removeAll {
            it.id == item.id && it.type == item.type && it.watchedAt != null &&
                it.playbackPositionMs == 0L && it.durationMs == 0L
        }
        if (!wasWatched) {
            // The title-level marker has no episode fields, so the videoId matches used by the
            // episode methods never select it.
            val watchedMarker = item.copy(
                watchedAt = System.currentTimeMillis(),
                playbackPositionMs = 0L,
                durationMs = 0L,
                videoId = null,
                videoTitle = null,
                season = null,
                episode = null,
            )
            // unfinishedIndex is the index of the last watched row of this title with a non-zero
            // position or duration, which is a completed playback row from savePlaybackProgress.
            // The marker goes right after it, or at the front when there is none. Example: with [A
            // done, B, A done] the marker lands at index 3.
            val unfinishedIndex = existing.indexOfLast {
                it.id == item.id && it.type == item.type && it.watchedAt != null &&
                    (it.playbackPositionMs > 0L || it.durationMs > 0L)
            }
            val insertIndex = if (unfinishedIndex >= 0) unfinishedIndex + 1 else 0
            existing.add(insertIndex, watchedMarker)
            // Marking a series watched clears all of its pending new-episode ids and its badge
            // count, because clearPendingEpisodes with no id set keeps nothing.
            if (item.type == "series") clearPendingEpisodes(profileId, item.id, item.type)
        }
        // The watched toggles trim history to 200 entries, while the playback paths trim it to
        // 100.
        writeTitles(historyKey, existing.take(200))
        refresh()
    }

    /**
     * Checks only the title-level token; episode tokens, such as those added by
     * savePlaybackProgress, do not make this true.
     */
    fun isWatched(id: String, type: String): Boolean = _state.value.watchedTokens.contains(watchedToken(id, type))

    /** True only for an explicit episode marker; use [isWatched] for the parent/all shortcut. */
    fun isEpisodeWatched(id: String, type: String, videoId: String): Boolean =
        _state.value.watchedTokens.contains(watchedToken(id, type, videoId))

    /** Toggle exactly one episode. [item] must carry the episode's videoId/title/S/E metadata. */
    fun toggleEpisodeWatched(item: SavedTitle) {
        // Returns without change when the item has no videoId. Only the episode token is toggled;
        // the title-level token and other episodes keep their state.
        val videoId = item.videoId ?: return
        val profileId = activeProfileId() ?: return
        val watchedKey = "watched_$profileId"
        val watched = prefs.getStringSet(watchedKey, emptySet()).orEmpty().toMutableSet()
        val wasWatched = !watched.add(watchedToken(item.id, item.type, videoId))
        if (wasWatched) watched.remove(watchedToken(item.id, item.type, videoId))
        prefs.edit().putStringSet(watchedKey, HashSet(watched)).apply()

        val historyKey = "history_$profileId"
        val history = readTitles(historyKey).toMutableList()
        // Removes this episode's pure markers so the toggle replaces them rather than adding
        // duplicates.
        history.removeAll {
            it.id == item.id && it.type == item.type && it.videoId == videoId &&
                it.watchedAt != null && it.playbackPositionMs == 0L && it.durationMs == 0L
        }
        // A marker is added only when marking watched and the episode has no completed playback
        // row yet. It keeps the item's episode metadata and is placed after the title's last
        // completed row of any episode, or at the front.
        if (!wasWatched && history.none { it.id == item.id && it.type == item.type && it.videoId == videoId && it.watchedAt != null && (it.playbackPositionMs > 0L || it.durationMs > 0L) }) {
            val marker = item.copy(watchedAt = System.currentTimeMillis(), playbackPositionMs = 0L, durationMs = 0L)
            val unfinishedIndex = history.indexOfLast {
                it.id == item.id && it.type == item.type && it.watchedAt != null &&
                    (it.playbackPositionMs > 0L || it.durationMs > 0L)
            }
            history.add(if (unfinishedIndex >= 0) unfinishedIndex + 1 else 0, marker)
        }
        writeTitles(historyKey, history.take(200))
        // Only this episode leaves the pending list; other pending episodes stay, and the badge
        // count drops by one.
        if (!wasWatched) clearPendingEpisodes(profileId, item.id, item.type, setOf(videoId))
        refresh()
    }

    /**
     * Apply a watched/unwatched state to an exact set of episodes in one state/history write.
     */
    fun setSeasonWatched(
        parent: SavedTitle,
        episodes: List<Pair<String, String>>,
        watchedValue: Boolean,
    ) {
        // Each pair is a videoId followed by an episode title. Sets a fixed value instead of
        // toggling, touches only the listed episode tokens and never the title-level token, and
        // does nothing for an empty list.
        if (episodes.isEmpty()) return
        val profileId = activeProfileId() ?: return
        val watchedKey = "watched_$profileId"
        val historyKey = "history_$profileId"
        val ids = episodes.map { it.first }.toSet()

        val watched = prefs.getStringSet(watchedKey, emptySet()).orEmpty().toMutableSet()
        episodes.forEach { (videoId, _) ->
            val token = watchedToken(parent.id, parent.type, videoId)
            if (watchedValue) watched.add(token) else watched.remove(token)
        }
        prefs.edit().putStringSet(watchedKey, HashSet(watched)).apply()

        val history = readTitles(historyKey).toMutableList()
        // Pure markers of the listed episodes are removed in both directions: unwatching leaves
        // none, and watching re-creates them below with one shared timestamp.
        history.removeAll {
            it.id == parent.id && it.type == parent.type && it.videoId in ids &&
                it.watchedAt != null && it.playbackPositionMs == 0L && it.durationMs == 0L
        }
        if (watchedValue) {
            val now = System.currentTimeMillis()
            // Episodes that already have a completed playback row are skipped. Each marker copies
            // the parent, so season and episode are whatever the parent carries, with videoId and
            // videoTitle from the pair.
            val missing = episodes.mapNotNull { (videoId, title) ->
                val alreadyWatched = history.any {
                    it.id == parent.id && it.type == parent.type && it.videoId == videoId &&
                        it.watchedAt != null && (it.playbackPositionMs > 0L || it.durationMs > 0L)
                }
                if (alreadyWatched) null else parent.copy(
                    watchedAt = now,
                    playbackPositionMs = 0L,
                    durationMs = 0L,
                    videoId = videoId,
                    videoTitle = title,
                )
            }
            if (missing.isNotEmpty()) {
                val unfinishedIndex = history.indexOfLast {
                    it.id == parent.id && it.type == parent.type && it.watchedAt != null &&
                        (it.playbackPositionMs > 0L || it.durationMs > 0L)
                }
                // New markers go in as one block, in the order of the list, after the title's last
                // completed row or at the front. With the 200 cap below, marking a long season can
                // push the oldest history rows out.
                history.addAll(if (unfinishedIndex >= 0) unfinishedIndex + 1 else 0, missing)
            }
        }
        writeTitles(historyKey, history.take(200))
        // Clears only the listed ids from the pending new episodes; pending ids outside the list
        // stay counted.
        if (watchedValue) clearPendingEpisodes(profileId, parent.id, parent.type, ids)
        refresh()
    }

    /** Idempotent variant of [toggleWatched]: never unmarks an already watched title. */
    fun markWatched(item: SavedTitle) { if (!isWatched(item.id, item.type)) toggleWatched(item) }

    /**
     * 1-10 score kept in the active profile's own ratings map. null = unrated.
     * Setting a rating also drives the liked list: >=6 = liked, <6 = unliked.
     */
    fun ratingFor(id: String, type: String): Int? = _state.value.ratings["$type:$id"]

    /** Store/clear a rating for a title and keep the liked list in sync. */
    fun setRating(item: SavedTitle, rating: Int?) {
        // Unreadable stored JSON is replaced by an empty object, so the next write keeps only this
        // rating for the profile. Values are clamped to 1..10, but the liked check below uses the
        // raw argument: 12 is stored as 10 and liked, 0 is stored as 1 and not liked.
        val profileId = activeProfileId() ?: return
        val ratingsKey = "ratings_$profileId"
        val ratings = try { JSONObject(prefs.getString(ratingsKey, "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
        val token = "${item.type}:${item.id}"
        if (rating == null) ratings.remove(token) else ratings.put(token, rating.coerceIn(1, 10))
        prefs.edit().putString(ratingsKey, ratings.toString()).apply()
        // keep liked ⟺ rating >= 6
        val likedKey = "liked_$profileId"
        // The title is always removed first, so a rating below 6, or a cleared rating, also
        // removes an existing like. No like tombstone is recorded here, unlike toggleLike.
        val liked = readTitles(likedKey).toMutableList()
        liked.removeAll { it.id == item.id && it.type == item.type }
        if (rating != null && rating >= 6) liked.add(0, item.copy(savedAt = System.currentTimeMillis()))
        writeTitles(likedKey, liked.take(200))
        refresh()
    }

    /**
     * Store the known episode ids of a series and apply a pending "mark all" to them.
     */
    fun rememberKnownEpisodes(id: String, type: String, videoIds: Collection<String>) {
        // Applies to series only. Ids are trimmed and blanks dropped, and the new set replaces the
        // one remembered before.
        if (type != "series") return
        val profileId = activeProfileId() ?: return
        val current = videoIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        val key = "known_episodes_${profileId}_${type}_$id"
        val markAllKey = "pending_mark_all_series_$profileId"
        val pendingMarkAll = prefs.getStringSet(markAllKey, emptySet()).orEmpty().toMutableSet()
        val pendingToken = "$type:$id"
        // One editor carries the known set and, when a mark-all is pending, the new watched set
        // and the reduced pending set, so the single apply() commits them together.
        val editor = prefs.edit().putStringSet(key, current)
        if (pendingToken in pendingMarkAll) {
            // The user already pressed "mark all". Episodes appearing from now on remain unread.
            val watchedKey = "watched_$profileId"
            val watched = prefs.getStringSet(watchedKey, emptySet()).orEmpty().toMutableSet()
            current.forEach { watched.add(watchedToken(id, type, it)) }
            pendingMarkAll.remove(pendingToken)
            editor.putStringSet(watchedKey, watched).putStringSet(markAllKey, pendingMarkAll)
        }
        editor.apply()
        refresh()
    }

    /** Unwatched known episodes; falls back to the stored count until an episode list is known. */
    fun newEpisodeCount(id: String, type: String): Int {
        // Until a known-episode key exists for the series, the count is the stored refresh count
        // from the snapshot. Once it exists the count is computed from it: known {e1, e2, e3} with
        // e1 watched gives 2, and a stored empty set gives 0.
        val refreshCount = _state.value.newEpisodeCounts["$type:$id"] ?: 0
        if (type != "series") return refreshCount
        val profileId = activeProfileId() ?: return refreshCount
        val key = "known_episodes_${profileId}_${type}_$id"
        if (!prefs.contains(key)) return refreshCount
        return prefs.getStringSet(key, emptySet()).orEmpty().count { !isEpisodeWatched(id, type, it) }
    }

    /**
     * Drops all pending new-episode ids and the count of the title, then removes it from the
     * global "new_episode_ids" set; the refresh happens inside removeAlertToken.
     */
    fun clearNewEpisodeBadge(id: String, type: String) {
        val profileId = activeProfileId() ?: return
        clearPendingEpisodes(profileId, id, type)
        removeAlertToken("new_episode_ids", "$type:$id")
    }

    /**
     * The rd_available_ids set is shared by all profiles, so clearing the badge here clears it for
     * every profile.
     */
    fun clearRdBadge(id: String, type: String) {
        removeAlertToken("rd_available_ids", "$type:$id")
    }

    /**
     * apply() updates the in-memory preferences immediately, before the disk write ends, so the
     * new flag is already visible when MonitoringScheduler.sync runs.
     */
    fun setEpisodeTrackingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("episode_tracking_enabled", enabled).apply()
        MonitoringScheduler.sync(context)
        refresh()
    }

    fun setEpisodeNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("episode_notifications_enabled", enabled).apply()
        MonitoringScheduler.sync(context)
        refresh()
    }

    fun setRdAlertsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("rd_alerts_enabled", enabled).apply()
        MonitoringScheduler.sync(context)
        refresh()
    }

    /**
     * Unlike the other three alert switches, this one does not call MonitoringScheduler.sync.
     */
    fun setRdNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("rd_notifications_enabled", enabled).apply()
        refresh()
    }

    /**
     * Works on a global string set; removing a token that is absent still rewrites the set and
     * refreshes.
     */
    private fun removeAlertToken(key: String, token: String) {
        val tokens = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        tokens.remove(token)
        prefs.edit().putStringSet(key, tokens).apply()
        refresh()
    }

    /**
     * Keys are "type:id". optInt yields 0 for a non-numeric value, which the clamp turns into 1,
     * and unreadable JSON yields no ratings at all.
     */
    private fun loadRatings(profileId: String?): Map<String, Int> {
        if (profileId == null) return emptyMap()
        val json = try { JSONObject(prefs.getString("ratings_$profileId", "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
        val map = mutableMapOf<String, Int>()
        json.keys().forEach { map[it] = json.optInt(it).coerceIn(1, 10) }
        return map
    }

    /**
     * Every row for the exact title and videoId is removed first, so each call leaves at most one
     * row for that episode. A position of at least 92% of a known duration counts as finished, 30
     * seconds or more as progress, and anything less only deletes the old row. Example: for
     * 2,700,000 ms the finish threshold is 2,484,000 ms; stopping at 20,000 ms drops earlier
     * progress.
     */
    fun savePlaybackProgress(item: SavedTitle, positionMs: Long, durationMs: Long) {
        val profileId = activeProfileId() ?: return
        val key = "history_$profileId"
        val history = readTitles(key).toMutableList()
        history.removeAll { it.id == item.id && it.type == item.type && it.videoId == item.videoId }
        if (durationMs > 0L && positionMs >= durationMs * 0.92) {
            // Any continue_watching tombstone for this episode is cleared before the row is added
            // again.
            writeTombstones(
                profileId,
                LibrarySyncPolicy.clearTombstones(
                    readTombstones(profileId),
                    "continue_watching",
                    item.type,
                    item.id,
                    item.videoId,
                ),
            )
            val watchedKey = "watched_$profileId"
            val watched = prefs.getStringSet(watchedKey, emptySet()).orEmpty().toMutableSet()
            // The token is the episode token, or the title-level token when videoId is null or
            // blank, because watchedToken falls back to the title form.
            watched.add(watchedToken(item.id, item.type, item.videoId))
            prefs.edit().putStringSet(watchedKey, HashSet(watched)).apply()
            // A finished playback is marked watched and leaves Continue Watching.
            history.add(0, item.copy(watchedAt = System.currentTimeMillis(), playbackPositionMs = durationMs, durationMs = durationMs))
            // For a series with a videoId, the finished episode also leaves the pending
            // new-episode list and its badge count.
            item.videoId?.let { completedVideoId ->
                if (item.type == "series") clearPendingEpisodes(profileId, item.id, item.type, setOf(completedVideoId))
            }
        } else if (positionMs >= 30_000L) {
            writeTombstones(
                profileId,
                LibrarySyncPolicy.clearTombstones(
                    readTombstones(profileId),
                    "continue_watching",
                    item.type,
                    item.id,
                    item.videoId,
                ),
            )
            // The unfinished row goes first; watchedAt null is what resumeFor and the
            // continue-watching filters select on.
            history.add(0, item.copy(watchedAt = null, playbackPositionMs = positionMs, durationMs = durationMs))
        }
        // Playback writes trim history to 100 rows, fewer than the 200 kept by the watched
        // toggles, so one playback save can shorten a longer history.
        writeTitles(key, history.take(100))
        refresh()
    }

    /** Put a title back in Continue Watching when a new episode is queued before playback starts. */
    fun queueContinueWatching(item: SavedTitle) {
        // The tombstone is cleared for the title with no videoId argument, unlike the per-episode
        // clears in savePlaybackProgress.
        val profileId = activeProfileId() ?: return
        writeTombstones(
            profileId,
            LibrarySyncPolicy.clearTombstones(
                readTombstones(profileId),
                "continue_watching",
                item.type,
                item.id,
            ),
        )
        val key = "history_$profileId"
        val history = readTitles(key).toMutableList()
        // When the episode already has real unfinished progress, nothing is replaced and only a
        // refresh runs.
        if (history.any { it.id == item.id && it.type == item.type && it.videoId == item.videoId &&
                it.watchedAt == null && it.playbackPositionMs > 0L }
        ) {
            refresh(); return
        }
        // Replace any older unfinished entry for the same episode and show it right away
        // with a placeholder position.
        history.removeAll { it.id == item.id && it.type == item.type && it.videoId == item.videoId && it.watchedAt == null }
        // Placeholder of 1,000 ms against the item's duration or 45 minutes (2,700,000 ms).
        // usableResumePositionMs(1000, 2700000) returns 1000, since 2,699,000 ms remain and
        // 100,000 is below 256,500,000, so resumeFor offers this row at about one second.
        history.add(0, item.copy(
            watchedAt = null,
            playbackPositionMs = 1_000L,
            durationMs = item.durationMs.takeIf { it > 0L } ?: 45 * 60 * 1_000L,
            savedAt = System.currentTimeMillis(),
        ))
        writeTitles(key, history.take(100))
        refresh()
    }

    /**
     * History is newest first, so this returns the most recent unfinished row for the exact
     * videoId; a null videoId matches only title-level rows. Rows too close to the end are skipped
     * rather than returned with a zero position.
     */
    fun resumeFor(id: String, type: String, videoId: String?): SavedTitle? =
        _state.value.history.firstOrNull {
            it.id == id && it.type == type && it.videoId == videoId && it.watchedAt == null &&
                usableResumePositionMs(it.playbackPositionMs, it.durationMs) > 0L
        }

    /**
     * Stored exactly as passed, while the other string setters trim and fall back to a default
     * when blank.
     */
    fun setPreferredResolutionFilter(value: String) {
        prefs.edit().putString("preferred_resolution_filter", value).apply()
        refresh()
    }

    fun setPreferredStreamSort(value: String) {
        prefs.edit().putString("preferred_stream_sort", value).apply()
        refresh()
    }

    fun setPreferredScraperFilter(value: String) {
        prefs.edit().putString("preferred_scraper_filter", value.trim().ifBlank { "ALL" }).apply()
        refresh()
    }

    fun setPreferredSavedSort(value: String) {
        prefs.edit().putString("preferred_saved_sort", value.trim().ifBlank { "RECENTLY_ADDED" }).apply()
        refresh()
    }

    fun setPreferredSavedTypeFilter(value: String) {
        prefs.edit().putString("preferred_saved_type_filter", value.trim().ifBlank { "ALL" }).apply()
        refresh()
    }

    /**
     * Blank input stores "1080"; other values are trimmed and uppercased, so " 4k " is stored as
     * "4K".
     */
    fun setPreferredDownloadResolution(value: String) {
        prefs.edit().putString(
            "preferred_download_resolution",
            value.trim().uppercase().ifBlank { "1080" },
        ).apply()
        refresh()
    }

    fun setPreferredDownloadPreferRd(enabled: Boolean) {
        prefs.edit().putBoolean("preferred_download_prefer_rd", enabled).apply()
        refresh()
    }

    fun setPreferredDownloadSort(value: String) {
        prefs.edit().putString(
            "preferred_download_sort",
            value.trim().uppercase().ifBlank { "SEEDERS" },
        ).apply()
        refresh()
    }

    /**
     * Clamped to 10..300 seconds, so 5 is stored as 10; load() falls back to 60 when nothing is
     * stored.
     */
    fun setNextEpisodePromptSeconds(seconds: Int) {
        prefs.edit().putInt("next_episode_prompt_seconds", seconds.coerceIn(10, 300)).apply()
        refresh()
    }

    /**
     * Clamped to 5..60 seconds; load() falls back to 10.
     */
    fun setDoubleTapSeekSeconds(seconds: Int) {
        prefs.edit().putInt("double_tap_seek_seconds", seconds.coerceIn(5, 60)).apply()
        refresh()
    }

    /**
     * Stored by enum name; load() exposes it as a plain string with "ASK" as the default.
     */
    fun setBingeMode(mode: BingeMode) {
        prefs.edit().putString(KEY_BINGE_MODE, mode.name).apply()
        refresh()
    }

    /**
     * Clamped to 0.25..3.0; load() falls back to 1.0.
     */
    fun setPlaybackSpeed(speed: Float) {
        prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed.coerceIn(0.25f, 3f)).apply()
        refresh()
    }

    /**
     * Clamped to 0.6..2.5; load() falls back to 1.0.
     */
    fun setSubtitleScale(scale: Float) {
        prefs.edit().putFloat(KEY_SUBTITLE_SCALE, scale.coerceIn(0.6f, 2.5f)).apply()
        refresh()
    }

    /** [hex] like "#FFFF00". */
    fun setSubtitleColor(hex: String) {
        // Trims, drops one leading '#', uppercases and requires exactly six characters: " #ff00aa
        // " is stored as "#FF00AA", while "#FFF" returns without writing or refreshing.
        val clean = hex.trim().removePrefix("#").uppercase()
        if (clean.length != 6) return
        prefs.edit().putString(KEY_SUBTITLE_COLOR, "#$clean").apply()
        refresh()
    }

    fun setSubtitleBackground(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SUBTITLE_BACKGROUND, enabled).apply()
        refresh()
    }

    /**
     * Returns the new id, or null with nothing written when no profile is active or the name is
     * blank. New collections go first with no cloudId, so edits do not mark them dirty until
     * attachCloudCollection links them.
     */
    fun createCollection(name: String): String? {
        val profileId = activeProfileId() ?: return null
        val cleanName = name.trim()
        if (cleanName.isBlank()) return null
        val collections = loadCollections(profileId).toMutableList()
        val id = "col_${System.currentTimeMillis()}"
        collections.add(0, TitleCollection(id = id, name = cleanName))
        saveCollections(profileId, collections)
        refresh()
        return id
    }

    fun renameCollection(id: String, name: String) {
        val profileId = activeProfileId() ?: return
        val cleanName = name.trim()
        if (cleanName.isBlank()) return
        // Collections the profile cannot edit come back unchanged, and dirty is raised only for
        // collections linked to the cloud.
        updateCollection(profileId, id) {
            if (!it.canEdit) it else it.copy(name = cleanName, dirty = it.cloudId != null)
        }
    }

    /**
     * Removes the collection locally whatever its access or cloud link; no tombstone or cloud
     * state is kept for it.
     */
    fun deleteCollection(id: String) {
        val profileId = activeProfileId() ?: return
        saveCollections(profileId, loadCollections(profileId).filterNot { it.id == id })
        refresh()
    }

    /**
     * The sort mode is set on any collection, including ones the profile cannot edit, and never
     * marks it dirty.
     */
    fun setCollectionSortMode(id: String, mode: CollectionSortMode) {
        val profileId = activeProfileId() ?: return
        updateCollection(profileId, id) { it.copy(sortMode = mode) }
    }

    /** Owner-only solid color from the swatch palette; out-of-range indexes are ignored. */
    fun setCollectionColor(id: String, colorIndex: Int) {
        // The access check compares with OWNER directly rather than using canEdit as renames do; a
        // linked collection is marked dirty when its color changes.
        val profileId = activeProfileId() ?: return
        if (colorIndex !in COLLECTION_SWATCH_ARGB.indices) return
        updateCollection(profileId, id) {
            if (it.access != CollectionAccess.OWNER) it
            else it.copy(colorIndex = colorIndex, dirty = it.cloudId != null)
        }
    }

    /** Freeze the resolved items in manual order so indexes match [moveCollectionItem]. */
    fun beginCollectionReorder(id: String) {
        // titlesInCollection returns the items with refreshed metadata in the current sort order,
        // and storing that list in MANUAL mode makes the shown order the stored order. It reads
        // the snapshot, so it relies on refresh() having run after the last collection write.
        val profileId = activeProfileId() ?: return
        val concrete = titlesInCollection(id)
        updateCollection(profileId, id) {
            if (!it.canEdit) it
            else it.copy(items = concrete, sortMode = CollectionSortMode.MANUAL, dirty = it.cloudId != null)
        }
    }

    /**
     * toIndex is clamped to the list: with three collections, moving index 0 to 10 puts it last,
     * at index 2. Unknown ids and moves onto the same index write nothing.
     */
    fun moveCollection(id: String, toIndex: Int) {
        val profileId = activeProfileId() ?: return
        val collections = loadCollections(profileId).toMutableList()
        val from = collections.indexOfFirst { it.id == id }
        if (from < 0) return
        val to = toIndex.coerceIn(0, collections.lastIndex)
        if (from == to) return
        collections.add(to, collections.removeAt(from))
        saveCollections(profileId, collections)
        refresh()
    }

    fun moveCollectionItem(collectionId: String, fromIndex: Int, toIndex: Int) {
        val profileId = activeProfileId() ?: return
        updateCollection(profileId, collectionId) {
            if (!it.canEdit) return@updateCollection it
            val items = it.items.toMutableList()
            if (fromIndex !in items.indices) return@updateCollection it
            // The clamp uses the size before removal, and add() accepts an index equal to the new
            // size, so [a, b, c] moved from 0 to 9 becomes [b, c, a]. An out-of-range fromIndex
            // leaves the collection as it is, though updateCollection still saves and refreshes.
            items.add(toIndex.coerceIn(0, items.lastIndex), items.removeAt(fromIndex))
            it.copy(items = items, sortMode = CollectionSortMode.MANUAL, dirty = it.cloudId != null)
        }
    }

    /**
     * Links a local collection to its cloud copy and revision and clears dirty, without changing
     * name or items.
     */
    fun attachCloudCollection(id: String, cloudId: String, revision: Long) {
        val profileId = activeProfileId() ?: return
        updateCollection(profileId, id) {
            it.copy(cloudId = cloudId, cloudRevision = revision, dirty = false)
        }
    }

    /**
     * Adopts the name and items confirmed by the cloud together with the revision; a null
     * colorIndex keeps the local color instead of clearing it.
     */
    fun markCollectionClean(id: String, revision: Long, items: List<SavedTitle>, name: String, colorIndex: Int? = null) {
        val profileId = activeProfileId() ?: return
        updateCollection(profileId, id) {
            it.copy(
                name = name,
                items = items,
                cloudRevision = revision,
                dirty = false,
                colorIndex = if (colorIndex != null) colorIndex else it.colorIndex,
            )
        }
    }

    /** Import a collection someone shared with me (or refresh its name/revision after an edit). */
    fun upsertIncomingCollection(
        cloudId: String,
        name: String,
        items: List<SavedTitle>,
        access: CollectionAccess,
        ownerProfileId: String,
        ownerName: String,
        revision: Long,
        localCollectionId: String?,
        colorIndex: Int? = null,
    ) {
        val profileId = activeProfileId() ?: return
        val collections = loadCollections(profileId).toMutableList()
        // Matches by cloudId; an OWNER row may also be matched by its local id.
        val index = collections.indexOfFirst {
            it.cloudId == cloudId || (access == CollectionAccess.OWNER && it.id == localCollectionId)
        }
        if (index >= 0) {
            val existing = collections[index]
            // Never overwrite local edits that are waiting for their own cloud round-trip.
            if (existing.dirty && existing.canEdit) return
            // Otherwise every field sent from the cloud replaces the local one and dirty is
            // cleared; colorIndex is kept when none is sent.
            collections[index] = existing.copy(
                cloudId = cloudId,
                name = name,
                items = items,
                access = access,
                ownerProfileId = ownerProfileId,
                ownerName = ownerName,
                cloudRevision = revision,
                dirty = false,
                colorIndex = if (colorIndex != null) colorIndex else existing.colorIndex,
            )
        } else {
            if (access == CollectionAccess.OWNER) return // owned collections only update an existing local row
            // New incoming shares go first, with a local id built from the last 12 characters of
            // cloudId, so importing the same share again maps to the same id; a cloudId shorter
            // than 12 characters is used whole.
            collections.add(
                0,
                TitleCollection(
                    id = "col_shared_${cloudId.takeLast(12)}",
                    name = name,
                    items = items,
                    cloudId = cloudId,
                    access = access,
                    ownerProfileId = ownerProfileId,
                    ownerName = ownerName,
                    cloudRevision = revision,
                    colorIndex = colorIndex,
                ),
            )
        }
        saveCollections(profileId, collections)
        refresh()
    }

    /** Drop incoming shared lists whose cloud id is no longer active. */
    fun pruneRevokedShares(activeCloudIds: Set<String>) {
        // Only incoming shares are candidates: an empty set removes every incoming share, while
        // owned and local-only collections are kept.
        val profileId = activeProfileId() ?: return
        val collections = loadCollections(profileId).filterNot {
            it.isIncomingShare && it.cloudId !in activeCloudIds
        }
        saveCollections(profileId, collections)
        refresh()
    }

    /**
     * Reads the snapshot, returning collections that have a cloud link, can be edited and carry
     * unsynced edits.
     */
    fun dirtyCloudCollections(): List<TitleCollection> =
        _state.value.collections.filter { it.cloudId != null && it.canEdit && it.dirty }

    fun toggleInCollection(collectionId: String, item: SavedTitle) {
        val profileId = activeProfileId() ?: return
        val targetKey = "${item.type}:${item.id}"
        // The stored copy strips playback and episode fields so the collection holds the title
        // only. Membership is by type and id, so toggling an episode row of a series already in
        // the collection removes the series.
        val stored = item.copy(
            watchedAt = null,
            playbackPositionMs = 0L,
            durationMs = 0L,
            videoId = null,
            videoTitle = null,
            season = null,
            episode = null,
        )
        // Changes only the target collection, and only when it can be edited; otherwise the list
        // is saved unchanged.
        val collections = loadCollections(profileId).map { collection ->
            if (collection.id != collectionId || !collection.canEdit) return@map collection
            val items = collection.items.toMutableList()
            val existingIndex = items.indexOfFirst { "${it.type}:${it.id}" == targetKey }
            if (existingIndex >= 0) items.removeAt(existingIndex) else items.add(0, stored)
            collection.copy(items = items, dirty = collection.cloudId != null)
        }
        saveCollections(profileId, collections)
        refresh()
    }

    /** Concrete titles inside a user collection, resolved from the local library cache. */
    fun titlesInCollection(collectionId: String): List<SavedTitle> {
        // Metadata is refreshed from favorites, then history, then likes; distinctBy keeps the
        // first match, so a favorite's copy wins. Stored fields fill gaps, a blank fresh name
        // keeps the stored name, and savedAt and all other fields stay as stored in the
        // collection.
        val collection = _state.value.collections.firstOrNull { it.id == collectionId } ?: return emptyList()
        val cached = (
            _state.value.favorites +
                _state.value.history +
                _state.value.liked
            ).distinctBy { "${it.type}:${it.id}" }.associateBy { "${it.type}:${it.id}" }
        val concrete = collection.items.map { stored ->
            cached["${stored.type}:${stored.id}"]?.let { fresh ->
                stored.copy(
                    name = fresh.name.ifBlank { stored.name },
                    poster = fresh.poster ?: stored.poster,
                    background = fresh.background ?: stored.background,
                    year = fresh.year ?: stored.year,
                    description = fresh.description ?: stored.description,
                )
            } ?: stored
        }
        // Ordering is left to sortCollectionItems with the collection's own mode.
        return sortCollectionItems(concrete, collection.sortMode)
    }

    /**
     * Shared load-transform-save-refresh path; an unknown id still leads to a save and a refresh
     * with the list unchanged.
     */
    private fun updateCollection(profileId: String, id: String, transform: (TitleCollection) -> TitleCollection) {
        val collections = loadCollections(profileId).map {
            if (it.id == id) transform(it) else it
        }
        saveCollections(profileId, collections)
        refresh()
    }

    /**
     * Works on the given profile, not the active one, and returns at once for a blank id. Remote
     * lists are filtered through LibrarySyncPolicy against local tombstones, merged with the local
     * lists by mergeSavedTitles and filtered again before writing. Watched tokens are only ever
     * added by this merge, never removed.
     */
    fun mergeAccountLibrary(
        profileId: String,
        favorites: List<SavedTitle>,
        liked: List<SavedTitle>,
        history: List<SavedTitle>,
        watchedTokens: Set<String>,
    ) {
        if (profileId.isBlank()) return
        var tombstones = readTombstones(profileId)
        val currentHistory = LibrarySyncPolicy.visibleHistory(readTitles("history_$profileId"), tombstones)
        // Titles that have local unfinished progress are collected by title key and passed to
        // shouldImportContinueWatching with each remote history row.
        val localOpenTitles = currentHistory.filter { it.watchedAt == null && it.playbackPositionMs > 0L }
            .map { LibrarySyncPolicy.titleKey(it.type, it.id) }
            .toSet()
        val visibleHistoryImports = history.filter {
            LibrarySyncPolicy.shouldImportContinueWatching(it, tombstones, localOpenTitles)
        }
        val visibleFavorites = favorites.filter {
            LibrarySyncPolicy.shouldImportFavorite(it, tombstones)
        }
        val visibleLikes = liked.filter { LibrarySyncPolicy.shouldImportLike(it, tombstones) }
        // Accepted imports are passed per category to dropTombstonesBeatenBy; the resulting
        // tombstones filter the merged lists below and are written back. Only unfinished history
        // imports are passed for continue_watching.
        tombstones = LibrarySyncPolicy.dropTombstonesBeatenBy(
            tombstones,
            "favorite",
            visibleFavorites,
        )
        tombstones = LibrarySyncPolicy.dropTombstonesBeatenBy(
            tombstones,
            "like",
            visibleLikes,
        )
        tombstones = LibrarySyncPolicy.dropTombstonesBeatenBy(
            tombstones,
            "continue_watching",
            visibleHistoryImports.filter { it.watchedAt == null },
        )

        writeTitles(
            "favorites_$profileId",
            LibrarySyncPolicy.visibleFavorites(
                mergeSavedTitles(readTitles("favorites_$profileId"), visibleFavorites),
                tombstones,
            ),
        )
        writeTitles(
            "liked_$profileId",
            LibrarySyncPolicy.visibleLikes(
                mergeSavedTitles(readTitles("liked_$profileId"), visibleLikes),
                tombstones,
            ),
        )
        // History is merged with the already filtered local view and capped at 100; favorites and
        // likes are not capped here.
        writeTitles(
            "history_$profileId",
            LibrarySyncPolicy.visibleHistory(
                mergeSavedTitles(currentHistory, visibleHistoryImports),
                tombstones,
            ).take(100),
        )
        writeTombstones(profileId, tombstones)

        val watchedKey = "watched_$profileId"
        val existingWatched = prefs.getStringSet(watchedKey, emptySet()).orEmpty()
        // The stored set becomes the union of local and remote tokens, so a token present remotely
        // is stored again even if it was removed locally.
        prefs.edit().putStringSet(watchedKey, existingWatched + watchedTokens).apply()
        refresh()
    }

    /** Apply only remote progress newer than this device's last committed playback write, into the synced profile. */
    fun mergeRemoteProgress(remote: List<SavedTitle>, profileId: String) {
        // Nothing is written for an empty list. The profile is passed in explicitly, and
        // tombstones are read here but never changed.
        if (remote.isEmpty()) return
        val tombstones = readTombstones(profileId)
        val current = LibrarySyncPolicy.visibleHistory(readTitles("history_$profileId"), tombstones).toMutableList()
        val localOpenTitles = current.filter { it.watchedAt == null && it.playbackPositionMs > 0L }
            .map { LibrarySyncPolicy.titleKey(it.type, it.id) }
            .toSet()
        remote.forEach { imported ->
            if (!LibrarySyncPolicy.shouldImportContinueWatching(imported, tombstones, localOpenTitles)) return@forEach
            // Rows match on id, type and exact videoId. A new row goes first; an existing one is
            // replaced only when the remote row is at least as recent and at least as far along.
            // Example: local savedAt 100 at 600,000 ms against remote savedAt 120 at 300,000 ms
            // keeps the local row.
            val index = current.indexOfFirst { it.id == imported.id && it.type == imported.type && it.videoId == imported.videoId }
            if (index < 0) current.add(0, imported)
            else if (imported.savedAt >= current[index].savedAt &&
                imported.playbackPositionMs >= current[index].playbackPositionMs
            ) {
                current[index] = imported
            }
        }
        writeTitles(
            "history_$profileId",
            LibrarySyncPolicy.visibleHistory(current, tombstones).take(100),
        )
        refresh()
    }

    /**
     * The list is global rather than per profile, with newly added languages first. Matching is
     * exact, so "english" and "English" are separate entries; removing the last language stores an
     * empty list, which load() shows as English.
     */
    fun toggleSubtitleLanguage(language: String) {
        val languages = loadStringList(KEY_SUBTITLES).toMutableList()
        if (languages.contains(language)) languages.remove(language) else languages.add(0, language)
        saveStringList(KEY_SUBTITLES, languages)
        refresh()
    }

    fun isFavorite(id: String, type: String): Boolean =
        _state.value.favorites.any { it.id == id && it.type == type }

    /**
     * Rebuilds the full state synchronously from storage on the calling thread. Every mutator ends
     * here, and StateFlow skips the emission when the new value equals the current one.
     */
    fun refresh() {
        _state.value = load()
    }

    private fun load(): LibraryState {
        val account = prefs.getString(KEY_ACCOUNT, null)
        val profiles = loadProfiles()
        // The fallback to the first profile exists only here; activeProfileId(), which the
        // mutators use, returns null when nothing is stored.
        val activeProfile = prefs.getString(KEY_ACTIVE_PROFILE, profiles.firstOrNull()?.id)
        // The same tombstone list goes with favorites, history and likes into LibrarySyncPolicy's
        // visible filters and is also exposed in the state.
        val tombstones = activeProfile?.let { readTombstones(it) } ?: emptyList()
        // signedIn in the state reflects only whether an account name is stored.
        val watched = account != null
        return LibraryState(
            signedIn = watched,
            accountName = account,
            profiles = profiles,
            activeProfileId = activeProfile,
            favorites = activeProfile?.let {
                LibrarySyncPolicy.visibleFavorites(readTitles("favorites_$it"), tombstones)
            } ?: emptyList(),
            history = activeProfile?.let {
                LibrarySyncPolicy.visibleHistory(readTitles("history_$it"), tombstones)
            } ?: emptyList(),
            liked = activeProfile?.let {
                LibrarySyncPolicy.visibleLikes(readTitles("liked_$it"), tombstones)
            } ?: emptyList(),
            dismissedRecommendations = activeProfile?.let {
                readTitles("dismissed_recommendations_$it")
            } ?: emptyList(),
            libraryTombstones = tombstones,
            preferredSubtitleLanguages = loadStringList(KEY_SUBTITLES).ifEmpty { listOf("English") },
            preferredResolutionFilter = prefs.getString("preferred_resolution_filter", "ALL") ?: "ALL",
            preferredStreamSort = prefs.getString("preferred_stream_sort", "RESOLUTION") ?: "RESOLUTION",
            preferredScraperFilter = prefs.getString("preferred_scraper_filter", "ALL") ?: "ALL",
            preferredSavedSort = prefs.getString("preferred_saved_sort", "RECENTLY_ADDED") ?: "RECENTLY_ADDED",
            preferredSavedTypeFilter = prefs.getString("preferred_saved_type_filter", "ALL") ?: "ALL",
            preferredDownloadResolution = prefs.getString("preferred_download_resolution", "1080") ?: "1080",
            preferredDownloadPreferRd = prefs.getBoolean("preferred_download_prefer_rd", true),
            preferredDownloadSort = prefs.getString("preferred_download_sort", "SEEDERS") ?: "SEEDERS",
            doubleTapSeekSeconds = prefs.getInt("double_tap_seek_seconds", 10),
            nextEpisodePromptSeconds = prefs.getInt("next_episode_prompt_seconds", 60),
            bingeMode = prefs.getString(KEY_BINGE_MODE, "ASK") ?: "ASK",
            playbackSpeed = prefs.getFloat(KEY_PLAYBACK_SPEED, 1.0f),
            subtitleScale = prefs.getFloat(KEY_SUBTITLE_SCALE, 1.0f),
            subtitleColor = prefs.getString(KEY_SUBTITLE_COLOR, "#FFFFFF") ?: "#FFFFFF",
            subtitleBackground = prefs.getBoolean(KEY_SUBTITLE_BACKGROUND, false),
            collections = activeProfile?.let {
                // Reading collections has a side effect: the first load for each profile saves
                // them again, which writes the items array next to itemKeys, and then sets a
                // per-profile flag so this happens once.
                val collections = loadCollections(it)
                val migrationKey = "collections_items_v2_$it"
                if (!prefs.getBoolean(migrationKey, false)) {
                    saveCollections(it, collections)
                    prefs.edit().putBoolean(migrationKey, true).apply()
                }
                collections
            } ?: emptyList(),
            ratings = loadRatings(activeProfile),
            watchedTokens = activeProfile?.let {
                prefs.getStringSet("watched_$it", emptySet()).orEmpty().toSet()
            } ?: emptySet(),
            newEpisodeIds = loadEpisodeCounts(activeProfile).keys,
            newEpisodeCounts = loadEpisodeCounts(activeProfile),
            rdAvailableIds = prefs.getStringSet("rd_available_ids", emptySet()).orEmpty(),
            episodeTrackingEnabled = prefs.getBoolean("episode_tracking_enabled", true),
            episodeNotificationsEnabled = prefs.getBoolean("episode_notifications_enabled", true),
            rdAlertsEnabled = prefs.getBoolean("rd_alerts_enabled", true),
            rdNotificationsEnabled = prefs.getBoolean("rd_notifications_enabled", true),
        )
    }

    /**
     * Only positive counts are kept, so a zero or non-numeric value removes the title from
     * newEpisodeIds; unreadable JSON gives an empty map.
     */
    private fun loadEpisodeCounts(profileId: String?): Map<String, Int> {
        if (profileId == null) return emptyMap()
        val json = runCatching { JSONObject(prefs.getString("new_episode_counts_$profileId", "{}") ?: "{}") }
            .getOrDefault(JSONObject())
        return buildMap {
            json.keys().forEach { key -> json.optInt(key, 0).takeIf { it > 0 }?.let { put(key, it) } }
        }
    }

    /**
     * Pending ids are a JSON map from "type:id" to an array of videoIds, and the badge counts are
     * a parallel map; both are rewritten together. A null videoIds removes the title from both,
     * otherwise the given ids are removed and the count becomes what is left. Example: pending
     * [e5, e6] cleared with {e5} leaves [e6] and a count of 1. No refresh happens here; callers do
     * it.
     */
    private fun clearPendingEpisodes(profileId: String, id: String, type: String, videoIds: Set<String>? = null) {
        val token = "$type:$id"
        val pendingKey = "pending_new_episodes_$profileId"
        val countKey = "new_episode_counts_$profileId"
        val pendingJson = runCatching { JSONObject(prefs.getString(pendingKey, "{}") ?: "{}") }.getOrDefault(JSONObject())
        val remaining = buildList {
            val array = pendingJson.optJSONArray(token)
            if (array != null) for (index in 0 until array.length()) {
                val videoId = array.optString(index)
                if (videoId.isNotBlank() && videoIds != null && !videoIds.contains(videoId)) add(videoId)
            }
        }
        val countsJson = runCatching { JSONObject(prefs.getString(countKey, "{}") ?: "{}") }.getOrDefault(JSONObject())
        if (remaining.isEmpty()) {
            pendingJson.remove(token)
            countsJson.remove(token)
        } else {
            pendingJson.put(token, JSONArray(remaining))
            countsJson.put(token, remaining.size)
        }
        prefs.edit().putString(pendingKey, pendingJson.toString()).putString(countKey, countsJson.toString()).apply()
    }

    /**
     * Returns only the stored selection, with no fallback to the first profile.
     */
    private fun activeProfileId(): String? = prefs.getString(KEY_ACTIVE_PROFILE, null)

    /**
     * Title token "type:id", episode token "type:id:videoId". A null or blank videoId gives the
     * title token, so a call with an empty videoId reads or writes the title-level marker.
     */
    private fun watchedToken(id: String, type: String, videoId: String? = null): String =
        if (videoId.isNullOrBlank()) "$type:$id" else "$type:$id:$videoId"

    /**
     * One malformed entry makes the whole parse fail and the list empty, after which signIn would
     * create a "default" profile again.
     */
    private fun loadProfiles(): List<LocalProfile> {
        val raw = prefs.getString(KEY_PROFILES, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                LocalProfile(item.getString("id"), item.getString("name"))
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A lookup of all favorite, history and liked titles of the profile, read without tombstone
     * filtering, resolves v1 itemKeys. A parse error in any collection empties the whole result.
     * Missing fields fall back: createdAt to now, sortMode to MANUAL, access to OWNER, blank cloud
     * and owner fields to null, colorIndex to null.
     */
    private fun loadCollections(profileId: String): List<TitleCollection> {
        val raw = prefs.getString("collections_$profileId", "[]") ?: "[]"
        val known = (
            readTitles("favorites_$profileId") +
                readTitles("history_$profileId") +
                readTitles("liked_$profileId")
        ).distinctBy { "${it.type}:${it.id}" }.associateBy { "${it.type}:${it.id}" }
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                val itemsArray = item.optJSONArray("items")
                // Entries that are not objects, or that lack an id or type, are skipped through
                // parseSavedTitle.
                val parsedItems = if (itemsArray != null) {
                    List(itemsArray.length()) { itemIndex ->
                        itemsArray.optJSONObject(itemIndex)?.let(::parseSavedTitle)
                    }.filterNotNull()
                } else {
                    emptyList()
                }
                // The v1 keys are read only when no v2 item parsed, so a collection whose items
                // array is empty still reads its itemKeys. Duplicates by type and id are dropped,
                // keeping the first.
                val storedItems = if (parsedItems.isNotEmpty()) {
                    parsedItems
                } else {
                    // Fall back to v1 key references; keys not found locally become stubs
                    // instead of being dropped.
                    val keys = item.optJSONArray("itemKeys") ?: JSONArray()
                    List(keys.length()) { keyIndex ->
                        val key = keys.optString(keyIndex)
                        if (key.isBlank()) null else known[key] ?: stubTitleFromKey(key)
                    }.filterNotNull()
                }.distinctBy { "${it.type}:${it.id}" }
                TitleCollection(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                    items = storedItems,
                    sortMode = runCatching {
                        CollectionSortMode.valueOf(item.optString("sortMode", CollectionSortMode.MANUAL.name))
                    }.getOrDefault(CollectionSortMode.MANUAL),
                    cloudId = item.optString("cloudId").takeIf { it.isNotBlank() },
                    access = runCatching {
                        CollectionAccess.valueOf(item.optString("access", CollectionAccess.OWNER.name))
                    }.getOrDefault(CollectionAccess.OWNER),
                    ownerProfileId = item.optString("ownerProfileId").takeIf { it.isNotBlank() },
                    ownerName = item.optString("ownerName").takeIf { it.isNotBlank() },
                    cloudRevision = item.optLong("cloudRevision", 0L),
                    dirty = item.optBoolean("dirty", false),
                    colorIndex = if (item.has("colorIndex") && !item.isNull("colorIndex"))
                        item.optInt("colorIndex") else null,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes the v2 items array and the itemKeys list side by side. org.json's put with a null
     * value removes the key, so a null cloudId or owner field is simply absent and reads back as
     * null; colorIndex is written only when set.
     */
    private fun saveCollections(profileId: String, collections: List<TitleCollection>) {
        val array = JSONArray()
        collections.forEach { collection ->
            val itemsArray = JSONArray()
            collection.items.forEach { itemsArray.put(titleToJson(it)) }
            array.put(
                JSONObject()
                    .put("id", collection.id)
                    .put("name", collection.name)
                    .put("createdAt", collection.createdAt)
                    .put("itemKeys", JSONArray(collection.itemKeys))
                    .put("items", itemsArray)
                    .put("sortMode", collection.sortMode.name)
                    .put("cloudId", collection.cloudId)
                    .put("access", collection.access.name)
                    .put("ownerProfileId", collection.ownerProfileId)
                    .put("ownerName", collection.ownerName)
                    .put("cloudRevision", collection.cloudRevision)
                    .put("dirty", collection.dirty)
                    .apply { collection.colorIndex?.let { put("colorIndex", it) } },
            )
        }
        prefs.edit().putString("collections_$profileId", array.toString()).apply()
    }

    /**
     * Splits at the first colon: "series:abc" gives type series and id abc, while a key with no
     * colon, or one starting with a colon, becomes a movie whose id is the whole key. The name is
     * the id because nothing else is known.
     */
    private fun stubTitleFromKey(key: String): SavedTitle {
        val separator = key.indexOf(':')
        val type = if (separator > 0) key.substring(0, separator) else "movie"
        val id = if (separator > 0) key.substring(separator + 1) else key
        return SavedTitle(
            id = id,
            type = type,
            name = id,
            poster = null,
            background = null,
            year = null,
            description = null,
        )
    }

    /**
     * Only metadata and savedAt are written for collection items; playback and episode fields are
     * left out, and org.json omits keys whose value is null.
     */
    private fun titleToJson(item: SavedTitle): JSONObject = JSONObject()
        .put("id", item.id)
        .put("type", item.type)
        .put("name", item.name)
        .put("poster", item.poster)
        .put("background", item.background)
        .put("year", item.year)
        .put("description", item.description)
        .put("savedAt", item.savedAt)

    /**
     * Returns null for a missing or blank id or type, and the caller drops such entries. A blank
     * name becomes the id and a missing savedAt becomes the current time; the result passes
     * through ViewingHistory.sanitize like readTitles rows.
     */
    private fun parseSavedTitle(item: JSONObject): SavedTitle? {
        val id = item.optString("id").takeIf { it.isNotBlank() } ?: return null
        val type = item.optString("type").takeIf { it.isNotBlank() } ?: return null
        return ViewingHistory.sanitize(SavedTitle(
            id = id,
            type = type,
            name = item.optString("name").ifBlank { id },
            poster = ViewingHistory.jsonText(item, "poster"),
            background = ViewingHistory.jsonText(item, "background"),
            year = ViewingHistory.jsonText(item, "year"),
            description = ViewingHistory.jsonText(item, "description"),
            savedAt = item.optLong("savedAt", System.currentTimeMillis()),
        ))
    }

    /**
     * Profiles keep list order, which decides the first profile used by signIn and by load()'s
     * fallback.
     */
    private fun saveProfiles(profiles: List<LocalProfile>) {
        val array = JSONArray()
        profiles.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name)) }
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
    }

    /**
     * id, type and name are read with getString, so one row missing any of them makes the whole
     * list read as empty. The zeros writeTitles stores for watchedAt, season and episode come back
     * as null, and every row passes through ViewingHistory.sanitize.
     */
    private fun readTitles(key: String): List<SavedTitle> {
        val raw = prefs.getString(key, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                SavedTitle(
                    id = item.getString("id"),
                    type = item.getString("type"),
                    name = item.getString("name"),
                    poster = ViewingHistory.jsonText(item, "poster"),
                    background = ViewingHistory.jsonText(item, "background"),
                    year = ViewingHistory.jsonText(item, "year"),
                    description = ViewingHistory.jsonText(item, "description"),
                    savedAt = item.optLong("savedAt", 0L),
                    watchedAt = item.optLong("watchedAt", 0L).takeIf { it > 0L },
                    playbackPositionMs = item.optLong("playbackPositionMs", 0L),
                    durationMs = item.optLong("durationMs", 0L),
                    videoId = ViewingHistory.jsonText(item, "videoId"),
                    videoTitle = ViewingHistory.jsonText(item, "videoTitle"),
                    season = item.optInt("season", 0).takeIf { it > 0 },
                    episode = item.optInt("episode", 0).takeIf { it > 0 },
                )
            }.map(ViewingHistory::sanitize)
        }.getOrDefault(emptyList())
    }

    /**
     * A malformed array reads as empty, which load() shows as English for the subtitle list.
     */
    private fun loadStringList(key: String): List<String> {
        val raw = prefs.getString(key, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    private fun saveStringList(key: String, values: List<String>) {
        val array = JSONArray()
        values.forEach { array.put(it) }
        prefs.edit().putString(key, array.toString()).apply()
    }

    /**
     * Keys include videoId, so each episode row merges on its own. Local order is kept and
     * remote-only rows are appended after it. On a clash the newer savedAt wins, ties going to the
     * remote row; missing art and watchedAt come from the other row, and position and duration
     * take the larger values. Example: local savedAt 200 at 0 ms with remote savedAt 150 at
     * 900,000 ms keeps the local row at 900,000 ms.
     */
    private fun mergeSavedTitles(local: List<SavedTitle>, remote: List<SavedTitle>): List<SavedTitle> {
        fun keyOf(title: SavedTitle): String = "${title.type}:${title.id}:${title.videoId.orEmpty()}"

        val merged = linkedMapOf<String, SavedTitle>()
        local.forEach { merged[keyOf(it)] = it }
        remote.forEach { imported ->
            val key = keyOf(imported)
            val existing = merged[key]
            if (existing == null) {
                merged[key] = imported
                return@forEach
            }
            val newer = if (imported.savedAt >= existing.savedAt) imported else existing
            val older = if (newer === imported) existing else imported
            merged[key] = newer.copy(
                poster = newer.poster ?: older.poster,
                background = newer.background ?: older.background,
                watchedAt = newer.watchedAt ?: older.watchedAt,
                playbackPositionMs = maxOf(imported.playbackPositionMs, existing.playbackPositionMs),
                durationMs = maxOf(imported.durationMs, existing.durationMs),
            )
        }
        return merged.values.toList()
    }

    /**
     * Nulls are written as empty strings or 0 so every row carries every field; readTitles turns
     * the numeric zeros back into null.
     */
    private fun writeTitles(key: String, items: List<SavedTitle>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("name", item.name)
                    .put("poster", item.poster ?: "")
                    .put("background", item.background ?: "")
                    .put("year", item.year ?: "")
                    .put("description", item.description ?: "")
                    .put("savedAt", item.savedAt)
                    .put("watchedAt", item.watchedAt ?: 0L)
                    .put("playbackPositionMs", item.playbackPositionMs)
                    .put("durationMs", item.durationMs)
                    .put("videoId", item.videoId ?: "")
                    .put("videoTitle", item.videoTitle ?: "")
                    .put("season", item.season ?: 0)
                    .put("episode", item.episode ?: 0)
            )
        }
        prefs.edit().putString(key, array.toString()).apply()
    }

    private fun tombstonePrefsKey(profileId: String): String = "library_tombstones_$profileId"

    /**
     * Bad rows are dropped one by one: a row must be an object with non-blank category, mediaType
     * and mediaId and a positive removedAt, and a blank videoId reads as null. Because load()
     * calls this, the legacy migration below runs on the first load after such markers exist.
     */
    private fun readTombstones(profileId: String): List<LibraryTombstone> {
        val raw = runCatching {
            val array = JSONArray(prefs.getString(tombstonePrefsKey(profileId), "[]") ?: "[]")
            List(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@List null
                val category = item.optString("category").trim()
                val mediaType = item.optString("mediaType").trim()
                val mediaId = item.optString("mediaId").trim()
                val removedAt = item.optLong("removedAt")
                if (category.isBlank() || mediaType.isBlank() || mediaId.isBlank() || removedAt <= 0L) {
                    null
                } else LibraryTombstone(category, mediaType, mediaId, item.optString("videoId").ifBlank { null }, removedAt)
            }.filterNotNull()
        }.getOrDefault(emptyList())

        // Migrate older hidden-continue markers into tombstones, then drop the old set.
        val legacy = prefs.getStringSet("hidden_continue_$profileId", emptySet()).orEmpty()
        if (legacy.isEmpty()) return raw
        val now = System.currentTimeMillis()
        var migrated = raw
        // Each legacy token is "type:id", optionally followed by a video id that may itself
        // contain colons: "series:abc:s1:e2" gives type series, id abc and video id "s1:e2".
        // Tokens without a colon are skipped, and all migrated tombstones share one timestamp.
        legacy.forEach { token ->
            val parts = token.split(":")
            if (parts.size >= 2) {
                migrated = LibrarySyncPolicy.addTombstone(
                    migrated,
                    "continue_watching",
                    parts[0],
                    parts[1],
                    parts.drop(2).joinToString(":").ifBlank { null },
                    now,
                )
            }
        }
        // The migrated list is saved and then the legacy set is removed, so later reads take the
        // early return above.
        writeTombstones(profileId, migrated)
        prefs.edit().remove("hidden_continue_$profileId").apply()
        return migrated
    }

    /**
     * A null videoId is written as an empty string, which readTombstones turns back into null.
     */
    private fun writeTombstones(profileId: String, tombstones: List<LibraryTombstone>) {
        val array = JSONArray()
        tombstones.forEach { item ->
            array.put(
                JSONObject()
                    .put("category", item.category)
                    .put("mediaType", item.mediaType)
                    .put("mediaId", item.mediaId)
                    .put("videoId", item.videoId ?: "")
                    .put("removedAt", item.removedAt)
            )
        }
        prefs.edit().putString(tombstonePrefsKey(profileId), array.toString()).apply()
    }

    /** Position worth resuming from, or 0 when playback has not started or is too close to the end. */
    fun usableResumePositionMs(positionMs: Long, durationMs: Long): Long {
        // With an unknown duration (0) any positive position is usable. Otherwise a position is
        // rejected when 60 seconds or less remain or when it reaches 95% of the duration, compared
        // in integers. Example: duration 2,700,000 ms and position 2,570,000 ms leave 130,000 ms,
        // but 257,000,000 is at least 256,500,000, so 0 is returned.
        if (positionMs <= 0L) return 0L
        if (durationMs > 0L) {
            if (durationMs - positionMs <= 60_000L) return 0L
            if (100L * positionMs >= durationMs * 95L) return 0L
        }
        return positionMs
    }

    /**
     * Fixed keys shared by the setters and load(); changing a value here leaves data stored under
     * the old key unread.
     */
    private companion object {
        const val KEY_ACCOUNT = "account_name"
        const val KEY_PIN = "pin"
        const val KEY_PROFILES = "profiles"
        const val KEY_ACTIVE_PROFILE = "active_profile"
        const val KEY_SUBTITLES = "preferred_subtitle_languages"
        const val KEY_BINGE_MODE = "binge_mode"
        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val KEY_SUBTITLE_SCALE = "subtitle_scale"
        const val KEY_SUBTITLE_COLOR = "subtitle_color"
        const val KEY_SUBTITLE_BACKGROUND = "subtitle_background"
    }
}
