/*
 * Wraps the social backend's JSON-over-HTTPS endpoints as suspend calls that run on the IO
 * dispatcher. Most public calls first load the bearer token and return a "Sign in required" error
 * when there is none. They then go through request, which turns transport failures into status 0,
 * and parseValue, which maps non-2xx statuses and any parse exception into a SocialResult error
 * instead of throwing. Private parse helpers turn server JSON into social and library models and
 * fill missing fields with defaults. reconcileSnapshot is the one multi-step flow: it must
 * download and validate the server snapshot before uploading local rows, because the upload
 * carries the revision and receipt from that download.
 */
package com.oblafen.streamforge.social

import android.content.Context
import android.util.Log
import com.oblafen.streamforge.auth.SecureTokenStore
import com.oblafen.streamforge.library.CollectionAccess
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.LibrarySyncPolicy
import com.oblafen.streamforge.library.SavedTitle
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SocialClient(context: Context) {
    private val tokenStore = SecureTokenStore(context.applicationContext)

    /**
     * Builds the dashboard from four sequential GETs. Only the /social/me call is fatal: if it
     * fails or its body is not JSON, an error-only dashboard comes back. The feed, request and
     * connection calls run after it succeeds and never abort the load; any of them that fails or
     * returns bad JSON just leaves its lists empty.
     */
    suspend fun loadDashboard(profileId: String): SocialDashboard = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialDashboard(error = "Sign in required")
        val encodedProfileId = encode(profileId)
        val meResponse = request("GET", "/social/me?profileId=$encodedProfileId", token)
        if (meResponse.status !in 200..299) {
            return@withContext SocialDashboard(error = errorMessage(meResponse))
        }
        // A 2xx response with an empty or non-JSON body still counts as a failure here.
        val me = runJson(meResponse.body) ?: return@withContext SocialDashboard(error = "Invalid social response")
        val feedResponse = request("GET", "/social/feed?profileId=$encodedProfileId", token)
        val requestsResponse = request("GET", "/social/friend-requests?profileId=$encodedProfileId", token)
        val connectionsResponse = request("GET", "/social/connections?profileId=$encodedProfileId", token)
        // A profile object with a blank id parses as null rather than failing the dashboard.
        val profile = parseProfile(me.optJSONObject("profile"))
        val privacy = parsePrivacy(me.optJSONObject("settings"))
        // A missing counts object or missing count fields fall back to zero.
        val counts = me.optJSONObject("counts").let { value ->
            SocialCounts(
                following = value?.optInt("following", 0) ?: 0,
                followers = value?.optInt("followers", 0) ?: 0,
                friends = value?.optInt("friends", 0) ?: 0,
                pendingRequests = value?.optInt("pendingRequests", 0) ?: 0,
            )
        }
        val feed = parseFeed(runJson(feedResponse.body)?.optJSONArray("activity"))
        val requests = parseRequests(runJson(requestsResponse.body)?.optJSONArray("requests"))
        val connections = runJson(connectionsResponse.body)
        val following = parseProfiles(connections?.optJSONArray("following"))
        val friends = parseProfiles(connections?.optJSONArray("friends"))
        // error reports only the first failing secondary call, checked in the order feed,
        // requests, connections. For example, feed 200 and requests 500 give the requests error
        // message while the feed items are still shown.
        SocialDashboard(
            profile = profile,
            privacy = privacy,
            counts = counts,
            feed = feed,
            requests = requests,
            following = following,
            friends = friends,
            error = listOf(feedResponse, requestsResponse, connectionsResponse)
                .firstOrNull { it.status !in 200..299 }
                ?.let { errorMessage(it) },
        )
    }

    /**
     * Sends camelCase visibility fields but reads the confirmed settings back through
     * parsePrivacy's snake_case scheme, so the returned value is what the server reports as
     * stored.
     */
    suspend fun updatePrivacy(profileId: String, privacy: SocialPrivacy): SocialResult<SocialPrivacy> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val response = request("PATCH", "/social/privacy", token, JSONObject()
            .put("profileId", profileId)
            .put("discoverable", privacy.discoverable)
            .put("favoritesVisibility", privacy.favorites)
            .put("likesVisibility", privacy.likes)
            .put("ratingsVisibility", privacy.ratings)
            .put("activityVisibility", privacy.activity)
            .put("currentlyWatchingVisibility", privacy.currentlyWatching)
            .put("historyVisibility", privacy.history))
        parseValue(response) { parsePrivacy(it.optJSONObject("settings")) }
    }

    suspend fun search(profileId: String, query: String): SocialResult<List<SocialProfileSummary>> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // Both the profile id and the free-text query are percent-encoded, so spaces or ampersands
        // in the query cannot break the query string.
        val response = request("GET", "/social/search?profileId=${encode(profileId)}&q=${encode(query)}", token)
        parseValue(response) { parseProfiles(it.optJSONArray("profiles")) }
    }

    /**
     * One call handles both directions: a POST with a JSON body to follow, or a DELETE with query
     * parameters to unfollow. If the response omits following, the requested state is assumed.
     */
    suspend fun follow(profileId: String, targetProfileId: String, follow: Boolean): SocialResult<Boolean> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val response = if (follow) {
            request("POST", "/social/follow", token, JSONObject().put("profileId", profileId).put("targetProfileId", targetProfileId))
        } else {
            request("DELETE", "/social/follow?profileId=${encode(profileId)}&targetProfileId=${encode(targetProfileId)}", token)
        }
        parseValue(response) { it.optBoolean("following", follow) }
    }

    suspend fun sendFriendRequest(profileId: String, targetProfileId: String): SocialResult<String> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val response = request("POST", "/social/friend-request", token, JSONObject().put("profileId", profileId).put("targetProfileId", targetProfileId))
        parseValue(response) { it.optString("status", "pending") }
    }

    suspend fun respondFriendRequest(profileId: String, requestId: String, accept: Boolean): SocialResult<String> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // The verb goes into the path, and a response without a status field reports the action
        // itself, for example decline.
        val action = if (accept) "accept" else "decline"
        val response = request("POST", "/social/friend-request/${encode(requestId)}/$action", token, JSONObject().put("profileId", profileId))
        parseValue(response) { it.optString("status", action) }
    }

    suspend fun loadNotifications(profileId: String, undeliveredOnly: Boolean = false): SocialResult<List<SocialNotification>> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // The undelivered flag is left out entirely when false rather than sent as 0.
        val url = buildString {
            append("/social/notifications?profileId=")
            append(encode(profileId))
            if (undeliveredOnly) append("&undelivered=1")
        }
        parseValue(request("GET", url, token)) { value ->
            val array = value.optJSONArray("notifications") ?: JSONArray()
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Entries missing either an id or a message are dropped silently, so the list can
                // be shorter than the server array.
                val id = item.optString("id")
                val message = item.optString("message")
                if (id.isBlank() || message.isBlank()) return@mapNotNull null
                // Blank optional strings become null. rating uses 0 as its absence marker and
                // keeps only 1..10, so both 0 and 11 become null.
                SocialNotification(
                    id = id,
                    kind = item.optString("kind"),
                    message = message,
                    actorProfileId = item.optString("actorProfileId").takeIf { it.isNotBlank() },
                    actorName = item.optString("actorName").takeIf { it.isNotBlank() },
                    actorHandle = item.optString("actorHandle").takeIf { it.isNotBlank() },
                    mediaType = item.optString("mediaType").takeIf { it.isNotBlank() },
                    mediaId = item.optString("mediaId").takeIf { it.isNotBlank() },
                    mediaTitle = item.optString("mediaTitle").takeIf { it.isNotBlank() },
                    rating = item.optInt("rating", 0).takeIf { it in 1..10 },
                    createdAt = item.optString("createdAt"),
                )
            }
        }
    }

    /**
     * Both wrappers share one implementation and differ only in the endpoint path.
     */
    suspend fun markNotificationsRead(profileId: String, ids: List<String>): SocialResult<Int> = updateNotificationState(profileId, ids, "/social/notifications/read")
    suspend fun markNotificationsDelivered(profileId: String, ids: List<String>): SocialResult<Int> = updateNotificationState(profileId, ids, "/social/notifications/delivered")

    private suspend fun updateNotificationState(profileId: String, ids: List<String>, path: String): SocialResult<Int> = withContext(Dispatchers.IO) {
        // An empty list succeeds with 0 before the token check, so it needs no sign-in and makes
        // no request.
        if (ids.isEmpty()) return@withContext SocialResult(value = 0)
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // Only the first 100 ids are sent per call. With 250 ids, 100 go out and the caller must
        // send the other 150 in later calls.
        val sent = ids.take(100)
        val response = request("POST", path, token, JSONObject().put("profileId", profileId).put("ids", JSONArray(sent)))
        // If the server omits updated, the number of ids sent is assumed.
        parseValue(response) { it.optInt("updated", sent.size) }
    }

    /**
     * Creates a server document from a local collection. The returned document is built mostly
     * from the arguments: only documentId and revision come from the response, revision defaults
     * to 1, and access is fixed to OWNER.
     */
    suspend fun shareCollection(
        profileId: String,
        collectionId: String,
        name: String,
        items: List<com.oblafen.streamforge.library.SavedTitle>,
        targetProfileId: String,
        collaborate: Boolean,
        colorIndex: Int? = null,
    ): SocialResult<SharedCollectionDocument> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // Items are deduplicated by type and id before sending, and mode is either collaborate or
        // readonly. colorIndex is added only when non-null, so the key is absent rather than JSON
        // null.
        val response = request("POST", "/social/collections/share", token, JSONObject()
            .put("profileId", profileId)
            .put("collectionId", collectionId)
            .put("name", name)
            .put("items", titlesToCollectionJson(items))
            .put("targetProfileId", targetProfileId)
            .put("mode", if (collaborate) "collaborate" else "readonly")
            .apply { colorIndex?.let { put("colorIndex", it) } })
        parseValue(response) { value ->
            SharedCollectionDocument(
                id = value.optString("documentId"),
                name = name,
                items = items,
                revision = value.optLong("revision", 1L),
                access = CollectionAccess.OWNER,
                ownerProfileId = profileId,
                ownerName = "",
            )
        }
    }

    suspend fun loadCollectionInvites(profileId: String): SocialResult<List<CollectionInvite>> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        parseValue(request("GET", "/social/collections/invites?profileId=${encode(profileId)}", token)) { value ->
            val array = value.optJSONArray("invites") ?: JSONArray()
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Invites with a blank id are dropped; the other fields pass through as strings
                // and are blank where missing.
                val id = item.optString("id")
                if (id.isBlank()) null else CollectionInvite(
                    id = id,
                    documentId = item.optString("documentId"),
                    collectionName = item.optString("collectionName"),
                    mode = item.optString("mode"),
                    ownerProfileId = item.optString("ownerProfileId"),
                    ownerName = item.optString("ownerName"),
                    ownerHandle = item.optString("ownerHandle").takeIf { it.isNotBlank() },
                    createdAt = item.optString("createdAt"),
                )
            }
        }
    }

    /**
     * A declined invite succeeds with a null value. An accepted one yields the parsed collection,
     * or null when the response has no usable collection object.
     */
    suspend fun respondCollectionInvite(profileId: String, inviteId: String, accept: Boolean): SocialResult<SharedCollectionDocument?> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val action = if (accept) "accept" else "decline"
        val response = request("POST", "/social/collections/invite/${encode(inviteId)}/$action", token, JSONObject().put("profileId", profileId))
        parseValue(response) { value -> if (!accept) null else parseSharedCollection(value.optJSONObject("collection")) }
    }

    suspend fun loadSharedCollections(profileId: String): SocialResult<List<SharedCollectionDocument>> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // Array entries that parseSharedCollection rejects are skipped rather than failing the
        // whole list.
        parseValue(request("GET", "/social/collections?profileId=${encode(profileId)}", token)) { value ->
            val array = value.optJSONArray("collections") ?: JSONArray()
            (0 until array.length()).mapNotNull { index -> parseSharedCollection(array.optJSONObject(index)) }
        }
    }

    /**
     * Uploads a full replacement of the name and items, guarded by baseRevision, which is the
     * revision the caller last saw.
     */
    suspend fun pushSharedCollection(
        profileId: String,
        documentId: String,
        name: String,
        items: List<com.oblafen.streamforge.library.SavedTitle>,
        baseRevision: Long,
        colorIndex: Int? = null,
    ): SocialResult<SharedCollectionDocument> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val response = request("PUT", "/social/collections/${encode(documentId)}", token, JSONObject()
            .put("profileId", profileId)
            .put("name", name)
            .put("items", titlesToCollectionJson(items))
            .put("baseRevision", baseRevision)
            .apply { colorIndex?.let { put("colorIndex", it) } })
        // On a conflict, hand back the server's copy together with the error
        if (response.status == 409) {
            val current = runJson(response.body)?.optJSONObject("collection")?.let(::parseSharedCollection)
            return@withContext if (current != null) SocialResult(current, "Collection changed on another device") else SocialResult(error = errorMessage(response))
        }
        // A 2xx body without a collection throws inside the parser and surfaces as the generic
        // invalid-response error.
        parseValue(response) { value -> parseSharedCollection(value.optJSONObject("collection")) ?: error("Collection missing") }
    }

    suspend fun leaveSharedCollection(profileId: String, documentId: String): SocialResult<String> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        parseValue(request("POST", "/social/collections/${encode(documentId)}/leave", token, JSONObject().put("profileId", profileId))) {
            it.optString("status", "left")
        }
    }

    suspend fun loadCollectionPeople(profileId: String, documentId: String): SocialResult<CollectionPeople> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // One parser handles both lists; the pending flag switches how each person's role is
        // derived.
        parseValue(request("GET", "/social/collections/${encode(documentId)}/people?profileId=${encode(profileId)}", token)) { value ->
            CollectionPeople(
                members = parseCollectionPeople(value.optJSONArray("members"), pending = false),
                pending = parseCollectionPeople(value.optJSONArray("pending"), pending = true),
            )
        }
    }

    suspend fun setCollectionMemberRole(profileId: String, documentId: String, targetProfileId: String, role: String): SocialResult<String> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        parseValue(request("POST", "/social/collections/${encode(documentId)}/role", token, JSONObject()
            .put("profileId", profileId).put("targetProfileId", targetProfileId).put("role", role))) {
            it.optString("status", "updated")
        }
    }

    suspend fun loadProfile(viewerProfileId: String, targetProfileId: String): SocialResult<SocialProfileDetails> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        // A missing profile throws inside the parser, and parseValue turns that into an
        // invalid-response error.
        parseValue(request("GET", "/social/profile/${encode(targetProfileId)}?viewerProfileId=${encode(viewerProfileId)}", token)) { value ->
            val profile = parseProfile(value.optJSONObject("profile")) ?: error("Profile missing")
            val relation = value.optJSONObject("relation")
            // Relation flags replace any following or friend values in the profile object, and
            // default to false when relation is absent.
            val relationProfile = profile.copy(
                following = relation?.optBoolean("following", false) ?: false,
                friend = relation?.optBoolean("friend", false) ?: false,
            )
            // Public privacy uses the camelCase key scheme. Feed lists fall back to the target
            // profile's identity, and ratings and reviews have their category forced whatever each
            // entry says.
            SocialProfileDetails(
                profile = relationProfile,
                privacy = parsePrivacy(value.optJSONObject("privacy"), publicFieldNames = true),
                items = parseFeed(value.optJSONArray("items"), profile),
                ratings = parseFeed(value.optJSONArray("ratings"), profile, "rating"),
                reviews = parseFeed(value.optJSONArray("reviews"), profile, "review"),
            )
        }
    }

    /**
     * Runs in two phases. First it downloads and validates the server snapshot, then it uploads
     * local rows and removals tagged with that download's revision and receipt. If the download
     * fails, nothing is uploaded.
     */
    suspend fun reconcileSnapshot(
        profileId: String,
        library: LibraryState,
    ): SocialResult<SocialSnapshotSync> = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext SocialResult(error = "Sign in required")
        val snapshotResponse = request("GET", "/social/snapshot?profileId=${encode(profileId)}", token)
        val downloaded: SocialResult<SocialSnapshot> = if (snapshotResponse.status in 200..299) {
            // Any validation failure thrown by parseSocialSnapshotResponse becomes the generic
            // invalid-response error.
            runCatching { SocialResult(value = parseSocialSnapshotResponse(snapshotResponse.body)) }
                .getOrElse { SocialResult(error = "Invalid social response") }
        } else {
            SocialResult(error = errorMessage(snapshotResponse))
        }
        // Throws if the coroutine was cancelled during the blocking request, so a cancelled sync
        // never goes on to upload.
        currentCoroutineContext().ensureActive()
        if (downloaded.value == null) {
            Log.w(SNAPSHOT_LOG_TAG, "Snapshot upload skipped: server snapshot download failed (${downloaded.error})")
            return@withContext SocialResult(error = downloaded.error)
        }
        Log.i(SNAPSHOT_LOG_TAG, "Snapshot downloaded: serverItems=${downloaded.value.count}, version=${downloaded.value.version}")
        val rows = toSocialSnapshotRows(library)
        val removals = toSnapshotRemovals(library)
        // When there is nothing local to send, returns a skipped result with localCount 0 and the
        // server's count, and makes no PUT.
        if (rows.length() == 0 && removals.length() == 0) {
            Log.i(SNAPSHOT_LOG_TAG, "Snapshot upload skipped: local social snapshot is empty, serverItems=${downloaded.value.count}")
            return@withContext SocialResult(value = SocialSnapshotSync("skipped", 0, downloaded.value.count, downloaded.value.version))
        }
        // The baseRevision and downloadReceipt from the download tie this upload to the snapshot
        // just read.
        val requestBody = JSONObject()
            .put("profileId", profileId)
            .put("items", rows)
            .put("baseRevision", downloaded.value.revision)
            .put("downloadReceipt", downloaded.value.downloadReceipt)
        // removedItems is left out entirely when there are no removals.
        if (removals.length() > 0) requestBody.put("removedItems", removals)
        val response = request("PUT", "/social/snapshot", token, requestBody)
        // A second cancellation check, so no result is logged or returned after cancellation.
        currentCoroutineContext().ensureActive()
        // The response is parsed strictly: action must be merged, skipped or cleared, and the
        // counts must be whole non-negative numbers. Any violation becomes the invalid-response
        // error.
        val merge = parseValue(response) { value ->
            val action = value.requiredString("action")
            check(action in setOf("merged", "skipped", "cleared")) { "Invalid snapshot action" }
            SocialSnapshotSync(
                action = action,
                localCount = value.requiredNonNegativeInt("count"),
                serverCount = value.requiredNonNegativeInt("serverCount"),
                version = value.requiredString("version"),
            )
        }
        // Logs success or failure; the merge result is returned unchanged either way.
        merge.value?.let {
            Log.i(SNAPSHOT_LOG_TAG, "Snapshot merged: localItems=${it.localCount}, serverItems=${it.serverCount}, version=${it.version}")
            Log.i(SNAPSHOT_LOG_TAG, "Snapshot uploaded: action=${it.action}, uploadedItems=${it.localCount}")
        } ?: Log.w(SNAPSHOT_LOG_TAG, "Snapshot upload skipped: merge request failed (${merge.error})")
        merge
    }

    /**
     * Builds one row per category per title, deduplicated only within each category, so a title
     * that is both a favorite and liked yields two rows. History with watchedAt becomes watched,
     * unfinished history with a positive position and duration becomes currently_watching, and any
     * other history is left out.
     */
    private fun toSocialSnapshotRows(state: LibraryState): JSONArray = JSONArray().apply {
        distinctMedia(state.favorites).forEach { item -> put(toSocialJson(item, "favorite")) }
        distinctMedia(state.liked).forEach { item -> put(toSocialJson(item, "like")) }
        distinctMedia(state.history.filter { it.watchedAt != null })
            .forEach { item -> put(toSocialJson(item, "watched")) }
        distinctMedia(state.history.filter { it.watchedAt == null && it.playbackPositionMs > 0L && it.durationMs > 0L })
            .forEach { item -> put(toSocialJson(item, "currently_watching")) }
    }

    /**
     * Turns deletion tombstones from three local categories into removal rows, grouped by mapped
     * category and media. When several tombstones share a key, only the one with the largest
     * removedAt is sent: removals at 100 and 200 for one movie send only 200, and on a tie the
     * earlier entry in the list is kept.
     */
    private fun toSnapshotRemovals(state: LibraryState): JSONArray = JSONArray().apply {
        state.libraryTombstones
            .filter {
                it.category == "favorite" ||
                    it.category == "like" ||
                    it.category == "continue_watching"
            }
            .groupBy {
                "${LibrarySyncPolicy.snapshotCategory(it.category)}:${it.mediaType}:${it.mediaId}"
            }
            .values
            .map { tombstones -> tombstones.reduce { newest, candidate ->
                if (newest.removedAt < candidate.removedAt) candidate else newest
            } }
            .forEach {
                // removedAt goes out as an ISO-8601 UTC instant string built from epoch
                // milliseconds.
                put(JSONObject()
                    .put("category", LibrarySyncPolicy.snapshotCategory(it.category))
                    .put("mediaType", it.mediaType)
                    .put("mediaId", it.mediaId)
                    .put("removedAt", Instant.ofEpochMilli(it.removedAt).toString()))
            }
    }

    /**
     * eventAt prefers watchedAt over savedAt. The percent uses integer division clamped to 0..100,
     * so 2,700,000 ms of 5,400,000 ms gives 50, and a zero duration gives null.
     */
    private fun toSocialJson(item: SavedTitle, category: String): JSONObject {
        val eventAt = item.watchedAt ?: item.savedAt
        val percent = if (item.durationMs > 0L) {
            ((item.playbackPositionMs * 100L) / item.durationMs).coerceIn(0L, 100L).toInt()
        } else null
        return JSONObject()
            .put("category", category)
            .put("mediaType", item.type)
            .put("mediaId", item.id)
            .put("mediaTitle", item.name)
            .put("poster", item.poster)
            .put("year", item.year)
            .put("progressPercent", percent)
            .put("updatedAt", Instant.ofEpochMilli(eventAt).toString())
    }

    /**
     * Keeps the first occurrence of each type:id pair and preserves order.
     */
    private fun distinctMedia(items: List<SavedTitle>): List<SavedTitle> =
        items.distinctBy { "${it.type}:${it.id}" }

    /**
     * savedAt is sent here as raw epoch milliseconds, unlike the ISO strings used in snapshot
     * rows.
     */
    private fun titlesToCollectionJson(items: List<SavedTitle>) = JSONArray().apply {
        distinctMedia(items).forEach { title ->
            put(JSONObject()
                .put("id", title.id)
                .put("type", title.type)
                .put("name", title.name)
                .put("poster", title.poster)
                .put("background", title.background)
                .put("year", title.year)
                .put("description", title.description)
                .put("savedAt", title.savedAt))
        }
    }

    /**
     * Returns null for a missing object or a blank id so callers can skip it. Items accept either
     * id/type or mediaId/mediaType keys, and an item is dropped when both variants are blank.
     */
    private fun parseSharedCollection(json: JSONObject?): SharedCollectionDocument? {
        if (json == null) return null
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val array = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until array.length()).mapNotNull { index ->
            val value = array.optJSONObject(index) ?: return@mapNotNull null
            val mediaId = value.optString("id").ifBlank { value.optString("mediaId") }
            val type = value.optString("type").ifBlank { value.optString("mediaType") }
            if (mediaId.isBlank() || type.isBlank()) return@mapNotNull null
            // name falls back to mediaTitle and then to the media id; savedAt defaults to the
            // parse time when absent.
            SavedTitle(
                id = mediaId,
                type = type,
                name = value.optString("name").ifBlank { value.optString("mediaTitle", mediaId) },
                poster = value.optString("poster").takeIf { it.isNotBlank() },
                background = value.optString("background").takeIf { it.isNotBlank() },
                year = value.optString("year").takeIf { it.isNotBlank() },
                description = value.optString("description").takeIf { it.isNotBlank() },
                savedAt = value.optLong("savedAt", System.currentTimeMillis()),
            )
        }
        // access must match an enum constant name exactly. An unknown or differently cased value
        // falls back to OWNER, and so does a missing one.
        val access = runCatching { CollectionAccess.valueOf(json.optString("access", "OWNER")) }
            .getOrDefault(CollectionAccess.OWNER)
        // colorIndex is null when the key is absent or JSON null.
        return SharedCollectionDocument(
            id = id,
            localCollectionId = json.optString("localCollectionId").takeIf { it.isNotBlank() },
            name = json.optString("name"),
            items = items,
            revision = json.optLong("revision", 1L),
            access = access,
            ownerProfileId = json.optString("ownerProfileId"),
            ownerName = json.optString("ownerName"),
            updatedAt = json.optString("updatedAt"),
            colorIndex = json.takeIf { it.has("colorIndex") && !it.isNull("colorIndex") }?.optInt("colorIndex"),
        )
    }

    /**
     * Entries without a profileId are skipped, and name defaults to Friend. Pending invites have
     * no role yet, so it comes from mode: collaborate maps to collaborator and anything else to
     * viewer. Accepted members default to viewer.
     */
    private fun parseCollectionPeople(array: JSONArray?, pending: Boolean): List<CollectionPerson> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val value = array.optJSONObject(index) ?: return@mapNotNull null
            val profileId = value.optString("profileId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CollectionPerson(
                profileId = profileId,
                name = value.optString("name").ifBlank { "Friend" },
                handle = value.optString("handle").takeIf { it.isNotBlank() },
                role = if (pending) {
                    if (value.optString("mode") == "collaborate") "collaborator" else "viewer"
                } else value.optString("role").ifBlank { "viewer" },
                pending = pending,
            )
        }
    }

    /**
     * A null object or a blank id gives null, and the relation flags default to false.
     */
    private fun parseProfile(json: JSONObject?): SocialProfileSummary? {
        if (json == null) return null
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        return SocialProfileSummary(
            id = id,
            name = json.optString("name"),
            handle = json.optString("handle"),
            following = json.optBoolean("following", false),
            friend = json.optBoolean("friend", false),
            requestSent = json.optBoolean("requestSent", false),
            requestReceived = json.optBoolean("requestReceived", false),
        )
    }

    private fun parseProfiles(array: JSONArray?): List<SocialProfileSummary> {
        array ?: return emptyList()
        // Invalid entries are dropped through parseProfile returning null.
        return (0 until array.length()).mapNotNull { parseProfile(array.optJSONObject(it)) }
    }

    /**
     * Reads two key schemes. The public view uses camelCase keys defaulting to private and leaves
     * discoverable and activity at SocialPrivacy's defaults. The own-settings view uses snake_case
     * keys that default to friends, except currently watching and history, which default to
     * private. A null object gives all defaults.
     */
    private fun parsePrivacy(json: JSONObject?, publicFieldNames: Boolean = false): SocialPrivacy {
        if (json == null) return SocialPrivacy()
        // In the settings scheme, any numeric discoverable other than 1 means false, and a missing
        // flag means true.
        return if (publicFieldNames) {
            SocialPrivacy(
                favorites = json.optString("favorites", "private"),
                likes = json.optString("likes", "private"),
                ratings = json.optString("ratings", "private"),
                currentlyWatching = json.optString("currentlyWatching", "private"),
                history = json.optString("history", "private"),
            )
        } else SocialPrivacy(
            // The server may send the flag either as 0/1 or as a boolean
            discoverable = json.opt("discoverable").let { raw ->
                if (raw is Number) raw.toInt() == 1 else json.optBoolean("discoverable", true)
            },
            favorites = json.optString("favorites_visibility", "friends"),
            likes = json.optString("likes_visibility", "friends"),
            ratings = json.optString("ratings_visibility", "friends"),
            activity = json.optString("activity_visibility", "friends"),
            currentlyWatching = json.optString("currently_watching_visibility", "private"),
            history = json.optString("history_visibility", "private"),
        )
    }

    /**
     * Drops entries lacking mediaId or mediaTitle. The fallback profile fills profileId, name and
     * handle only when the entry lacks them, and forcedCategory overrides each entry's category.
     * rating keeps 1..10 and progress keeps 0..100; values outside those ranges become null.
     */
    private fun parseFeed(array: JSONArray?, fallback: SocialProfileSummary? = null, forcedCategory: String? = null): List<SocialFeedItem> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val mediaId = item.optString("mediaId")
            val title = item.optString("mediaTitle")
            if (mediaId.isBlank() || title.isBlank()) return@mapNotNull null
            SocialFeedItem(
                profileId = item.optString("profileId", fallback?.id ?: ""),
                name = item.optString("name", fallback?.name ?: ""),
                handle = item.optString("handle", fallback?.handle ?: ""),
                category = forcedCategory ?: item.optString("category"),
                mediaType = item.optString("mediaType"),
                mediaId = mediaId,
                mediaTitle = title,
                poster = if (item.isNull("poster")) null else item.optString("poster").takeIf { it.isNotBlank() },
                year = if (item.isNull("year")) null else item.optString("year").takeIf { it.isNotBlank() },
                rating = item.optInt("rating", 0).takeIf { it in 1..10 },
                progressPercent = item.optInt("progressPercent", -1).takeIf { it in 0..100 },
                body = item.optString("body").takeIf { it.isNotBlank() },
                updatedAt = item.optString("updatedAt"),
            )
        }
    }

    /**
     * Non-object entries are skipped; the fields of the others are copied without validation.
     */
    private fun parseRequests(array: JSONArray?): List<SocialFriendRequest> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            SocialFriendRequest(
                id = item.optString("id"),
                profileId = item.optString("profileId"),
                name = item.optString("name"),
                handle = item.optString("handle"),
                createdAt = item.optString("createdAt"),
            )
        }
    }

    /**
     * Requires a present, non-null, non-blank JSON string, so a number such as 5 is rejected
     * rather than converted. Failures throw IllegalStateException for parseValue to catch.
     */
    private fun JSONObject.requiredString(name: String): String {
        check(has(name) && !isNull(name)) { "$name missing" }
        return (opt(name) as? String)?.takeIf { it.isNotBlank() } ?: error("$name invalid")
    }

    /**
     * Accepts only whole numbers in 0..Int.MAX_VALUE. 3 and 3.0 pass, while 3.5 fails because its
     * Long and Double forms differ, and -1 or 2147483648 fail the range check.
     */
    private fun JSONObject.requiredNonNegativeInt(name: String): Int {
        check(has(name) && !isNull(name)) { "$name missing" }
        val value = opt(name) as? Number ?: error("$name invalid")
        val integer = value.toLong()
        check(integer.toDouble() == value.toDouble() && integer in 0..Int.MAX_VALUE) { "$name invalid" }
        return integer.toInt()
    }

    /**
     * Returns null for empty or malformed bodies instead of throwing.
     */
    private fun runJson(raw: String): JSONObject? = runCatching { JSONObject(raw) }.getOrNull()

    /**
     * Central result mapper. A non-2xx status goes to errorMessage; for a 2xx status, JSON errors
     * and any exception the parser throws become the same generic message.
     */
    private fun <T> parseValue(response: HttpResult, parser: (JSONObject) -> T): SocialResult<T> {
        if (response.status !in 200..299) return SocialResult(error = errorMessage(response))
        return runCatching { SocialResult(value = parser(JSONObject(response.body))) }
            .getOrElse { SocialResult(error = "Invalid social response") }
    }

    /**
     * Status 0 comes only from request's failure path and gets a fixed message without reading the
     * body. Otherwise the server's error field is used when non-blank, or else a message such as
     * Social request failed (404).
     */
    private fun errorMessage(response: HttpResult): String {
        if (response.status == 0) return "Unable to reach the Cinemize social server"
        return runCatching { JSONObject(response.body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Social request failed (${response.status})"
    }

    /**
     * URLEncoder encodes form-style, turning spaces into plus and a literal plus into %2B, so
     * replacing plus afterwards changes only spaces: a b+c becomes a%20b%2Bc.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Makes a blocking call with a 15 s connect timeout and a 30 s read timeout. Every exception,
     * such as a DNS, timeout or I/O failure, is caught and returned as status 0 with an error JSON
     * body.
     */
    private fun request(method: String, path: String, token: String, body: JSONObject? = null): HttpResult {
        return runCatching {
            val connection = URL("https://streamforge-auth.example$path").openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // Non-2xx bodies come from errorStream, which can be null; the body is then empty.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                HttpResult(status, text)
            } finally {
                // Disconnect runs even when writing or reading throws.
                connection.disconnect()
            }
        }.getOrElse { HttpResult(0, JSONObject().put("error", it.message ?: "Network error").toString()) }
    }

    /**
     * Status 0 means no HTTP response was received.
     */
    private data class HttpResult(
        val status: Int,
        val body: String,
    )

    private companion object {
        const val SNAPSHOT_LOG_TAG = "CinemizeSnapshot"
    }
}
