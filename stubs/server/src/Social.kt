// Replacement server (stand-in for the app's hosts), not app code: streamforge-auth.example (also answers
// as social-auth.example and account-sync.example). Social graph per profile, privacy honoured in profile
// views and the feed, notifications, shared collections with revisions (409 on a stale base), the library
// snapshot (GET with revision and receipt, PUT merges), ratings and community-migrate.
package stubserver

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

object Social {
    private val categories = mapOf("favorite" to "favorites_visibility", "like" to "likes_visibility",
        "currently_watching" to "currently_watching_visibility", "watched" to "history_visibility")

    fun handle(c: Call): Reply {
        val s = c.segments
        if (s.firstOrNull() == "ratings") return Ratings.handle(c)
        if (c.route("POST", "auth", "community-migrate")) return Ratings.migrate(c)
        if (s.firstOrNull() != "social" || s.size < 2) fail(404, "Not found")
        if (s[1] == "collections") return Collections.handle(c)
        return when {
            c.route("GET", "social", "me") -> {
                val p = c.profile(c.query["profileId"])
                json(obj("profile" to summary(c.st, p, p), "settings" to p.privacy, "counts" to obj(
                    "following" to (c.st.follows[p.id]?.size ?: 0),
                    "followers" to c.st.follows.count { p.id in it.value },
                    "friends" to friendsOf(c.st, p.id).size,
                    "pendingRequests" to c.st.friendRequests.values.count { it.to == p.id && it.status == "pending" })))
            }
            c.route("GET", "social", "feed") -> {
                val p = c.profile(c.query["profileId"])
                val sources = ((c.st.follows[p.id] ?: emptySet()) + friendsOf(c.st, p.id)).mapNotNull { c.st.profiles[it] }
                json(obj("activity" to sources.flatMap { visibleItems(c.st, it, p) + visibleRatings(c.st, it, p) + visibleReviews(c.st, it, p) }
                    .sortedByDescending { it.str("updatedAt") }.take(100)))
            }
            c.route("GET", "social", "friend-requests") -> {
                val p = c.profile(c.query["profileId"])
                json(obj("requests" to c.st.friendRequests.values.filter { it.to == p.id && it.status == "pending" }.sortedBy { it.createdAt }.mapNotNull { r ->
                    c.st.profiles[r.from]?.let { obj("id" to r.id, "profileId" to it.id, "name" to it.name, "handle" to it.handle, "createdAt" to r.createdAt.iso()) }
                }))
            }
            c.route("GET", "social", "connections") -> {
                val p = c.profile(c.query["profileId"])
                json(obj("following" to (c.st.follows[p.id] ?: emptySet()).mapNotNull { c.st.profiles[it] }.map { summary(c.st, it, p) },
                    "friends" to friendsOf(c.st, p.id).mapNotNull { c.st.profiles[it] }.map { summary(c.st, it, p) }))
            }
            c.route("PATCH", "social", "privacy") -> {
                val p = c.profile(c.body.str("profileId"))
                c.body.bool("discoverable")?.let { p.privacy["discoverable"] = it }
                listOf("favorites", "likes", "ratings", "activity", "currentlyWatching", "history").forEach { key ->
                    c.body.strOrNull("${key}Visibility")?.let { v ->
                        if (v !in setOf("public", "friends", "private")) fail(400, "Visibility must be public, friends or private")
                        p.privacy[key.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() } + "_visibility"] = v
                    }
                }
                json(obj("settings" to p.privacy))
            }
            c.route("GET", "social", "search") -> {
                val p = c.profile(c.query["profileId"])
                val q = c.query["q"].orEmpty().trim().removePrefix("@").lowercase()
                if (q.isEmpty()) return json(obj("profiles" to emptyList<Any>()))
                json(obj("profiles" to c.st.profiles.values.filter {
                    it.id != p.id && it.privacy["discoverable"] == true && (it.name.lowercase().contains(q) || it.handle.contains(q))
                }.sortedBy { it.name }.take(25).map { summary(c.st, it, p) }))
            }
            c.route("POST", "social", "follow") -> {
                val p = c.profile(c.body.str("profileId"))
                val target = target(c, c.body.str("targetProfileId"), p)
                if (c.st.follows.getOrPut(p.id) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(target.id))
                    c.st.notify(target.id, "follow", "${p.name} started following you", p)
                json(obj("following" to true))
            }
            c.route("DELETE", "social", "follow") -> {
                val p = c.profile(c.query["profileId"])
                c.st.follows[p.id]?.remove(c.query["targetProfileId"])
                json(obj("following" to false))
            }
            c.route("POST", "social", "friend-request") -> {
                val p = c.profile(c.body.str("profileId"))
                val target = target(c, c.body.str("targetProfileId"), p)
                if (c.st.areFriends(p.id, target.id)) return json(obj("status" to "friends"))
                val reverse = c.st.friendRequests.values.firstOrNull { it.from == target.id && it.to == p.id && it.status == "pending" }
                if (reverse != null) { accept(c.st, reverse); return json(obj("status" to "accepted")) }
                if (c.st.friendRequests.values.none { it.from == p.id && it.to == target.id && it.status == "pending" }) {
                    val r = FriendRequest(UUID.randomUUID().toString(), p.id, target.id, Instant.now())
                    c.st.friendRequests[r.id] = r
                    c.st.notify(target.id, "friend_request", "${p.name} sent you a friend request", p)
                }
                json(obj("status" to "pending"))
            }
            c.route("POST", "social", "friend-request", "*", "accept") || c.route("POST", "social", "friend-request", "*", "decline") -> {
                val p = c.profile(c.body.str("profileId"))
                val r = c.st.friendRequests[s[2]]?.takeIf { it.to == p.id && it.status == "pending" } ?: fail(404, "Friend request not found")
                if (s[3] == "accept") accept(c.st, r) else r.status = "declined"
                json(obj("status" to if (s[3] == "accept") "accepted" else "declined"))
            }
            c.route("GET", "social", "notifications") -> {
                val p = c.profile(c.query["profileId"])
                val undelivered = c.query["undelivered"] == "1"
                json(obj("notifications" to c.st.notifications.filter { it.profileId == p.id && (!undelivered || !it.delivered) }
                    .sortedByDescending { it.createdAt }.take(100).map { n ->
                        obj("id" to n.id, "kind" to n.kind, "message" to n.message, "actorProfileId" to n.actor?.id, "actorName" to n.actor?.name,
                            "actorHandle" to n.actor?.handle, "mediaType" to n.media.strOrNull("mediaType"), "mediaId" to n.media.strOrNull("mediaId"),
                            "mediaTitle" to n.media.strOrNull("mediaTitle"), "rating" to n.rating, "createdAt" to n.createdAt.iso(),
                            "delivered" to n.delivered, "read" to n.read)
                    }))
            }
            c.route("POST", "social", "notifications", "read") || c.route("POST", "social", "notifications", "delivered") -> {
                val p = c.profile(c.body.str("profileId"))
                val ids = c.body.list("ids").map { it.toString() }.toSet()
                val hit = c.st.notifications.filter { it.profileId == p.id && it.id in ids }
                hit.forEach { if (s[2] == "read") { it.read = true; it.delivered = true } else it.delivered = true }
                json(obj("updated" to hit.size))
            }
            c.route("GET", "social", "profile", "*") -> {
                val viewer = c.profile(c.query["viewerProfileId"])
                val target = c.st.profiles[s[2]] ?: fail(404, "Profile not found")
                val pv = target.privacy
                json(obj("profile" to summary(c.st, target, viewer),
                    "relation" to obj("following" to c.st.isFollowing(viewer.id, target.id), "friend" to c.st.areFriends(viewer.id, target.id)),
                    "privacy" to obj("favorites" to pv["favorites_visibility"], "likes" to pv["likes_visibility"], "ratings" to pv["ratings_visibility"],
                        "currentlyWatching" to pv["currently_watching_visibility"], "history" to pv["history_visibility"]),
                    "items" to visibleItems(c.st, target, viewer, activityGate = false),
                    "ratings" to visibleRatings(c.st, target, viewer, activityGate = false),
                    "reviews" to visibleReviews(c.st, target, viewer, activityGate = false)))
            }
            c.route("GET", "social", "snapshot") -> {
                val p = c.profile(c.query["profileId"])
                val snap = c.st.snapshots.getOrPut(p.id) { Snapshot() }
                synchronized(snap) { json(snapshotView(p.id, snap)) }
            }
            c.route("PUT", "social", "snapshot") -> putSnapshot(c)
            else -> fail(404, "Not found")
        }
    }

    private fun target(c: Call, id: String, self: Profile): Profile =
        c.st.profiles[id]?.takeIf { it.id != self.id } ?: fail(404, "Profile not found")

    private fun accept(st: State, r: FriendRequest) {
        r.status = "accepted"
        st.friendships.add(st.friendKey(r.from, r.to))
        st.friendRequests.values.filter { it.from == r.to && it.to == r.from && it.status == "pending" }.forEach { it.status = "accepted" }
        st.notify(r.from, "friend_accepted", "${st.profiles[r.to]?.name} accepted your friend request", st.profiles[r.to])
    }

    fun friendsOf(st: State, id: String): List<String> = st.friendships.map { it.split('|') }.filter { id in it }.map { if (it[0] == id) it[1] else it[0] }

    fun summary(st: State, p: Profile, viewer: Profile): Obj = obj("id" to p.id, "name" to p.name, "handle" to p.handle,
        "following" to st.isFollowing(viewer.id, p.id), "friend" to st.areFriends(viewer.id, p.id),
        "requestSent" to st.friendRequests.values.any { it.from == viewer.id && it.to == p.id && it.status == "pending" },
        "requestReceived" to st.friendRequests.values.any { it.from == p.id && it.to == viewer.id && it.status == "pending" })

    /** public: anyone; friends: friends; followers: followers and friends; private: only the profile itself. */
    fun canSee(st: State, level: Any?, owner: Profile, viewer: Profile): Boolean = owner.id == viewer.id || when (level) {
        "public" -> true
        "friends" -> st.areFriends(owner.id, viewer.id)
        "followers" -> st.areFriends(owner.id, viewer.id) || st.isFollowing(viewer.id, owner.id)
        else -> false
    }

    private fun author(p: Profile) = obj("profileId" to p.id, "name" to p.name, "handle" to p.handle)

    private fun activityOk(st: State, owner: Profile, viewer: Profile, gate: Boolean) = !gate || canSee(st, owner.privacy["activity_visibility"], owner, viewer)

    fun visibleItems(st: State, owner: Profile, viewer: Profile, activityGate: Boolean = true): List<Obj> {
        if (!activityOk(st, owner, viewer, activityGate)) return emptyList()
        val snap = st.snapshots[owner.id] ?: return emptyList()
        return synchronized(snap) { snap.items.values.filter { canSee(st, owner.privacy[categories[it["category"]]], owner, viewer) }
            .map { (author(owner) + it).toMutableMap() } }
    }

    fun visibleRatings(st: State, owner: Profile, viewer: Profile, activityGate: Boolean = true): List<Obj> =
        if (!activityOk(st, owner, viewer, activityGate) || !canSee(st, owner.privacy["ratings_visibility"], owner, viewer)) emptyList()
        else st.ratings.values.filter { it.profileId == owner.id }.map {
            (author(owner) + obj("category" to "rating", "mediaType" to it.mediaType, "mediaId" to it.mediaId, "mediaTitle" to it.mediaTitle,
                "poster" to st.catalog.poster(it.mediaId), "rating" to it.rating, "updatedAt" to it.updatedAt.iso())).toMutableMap()
        }

    fun visibleReviews(st: State, owner: Profile, viewer: Profile, activityGate: Boolean = true): List<Obj> =
        if (!activityOk(st, owner, viewer, activityGate)) emptyList()
        else st.reviews.values.filter { it.profileId == owner.id }.map {
            (author(owner) + obj("category" to "review", "mediaType" to it.mediaType, "mediaId" to it.mediaId, "mediaTitle" to it.mediaTitle,
                "poster" to st.catalog.poster(it.mediaId), "rating" to it.rating, "body" to it.body, "updatedAt" to it.updatedAt.iso())).toMutableMap()
        }

    private fun receipt(profileId: String, snap: Snapshot): String =
        MessageDigest.getInstance("SHA-256").digest("$profileId|${snap.revision}|${snap.version}".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun snapshotView(profileId: String, snap: Snapshot) = obj("items" to snap.items.values.toList(), "count" to snap.items.size,
        "revision" to snap.revision.iso(), "downloadReceipt" to receipt(profileId, snap), "version" to snap.version.toString())

    private fun instantOf(raw: Any?): Instant? = when (raw) {
        is Number -> Instant.ofEpochMilli(raw.toLong())
        is String -> runCatching { Instant.parse(raw.trim()) }.getOrNull() ?: raw.trim().toLongOrNull()?.let { Instant.ofEpochMilli(it) }
        else -> null
    }

    private fun putSnapshot(c: Call): Reply {
        val p = c.profile(c.body.str("profileId"))
        val snap = c.st.snapshots.getOrPut(p.id) { Snapshot() }
        synchronized(snap) {
            if (c.body.str("baseRevision") != snap.revision.iso() || c.body.str("downloadReceipt") != receipt(p.id, snap))
                fail(409, "Snapshot changed since it was downloaded")
            var changed = false
            val incoming = c.body.objs("items")
            for (row in incoming) {
                val category = row.str("category"); val type = row.str("mediaType"); val id = row.str("mediaId")
                if (category !in categories || type !in setOf("movie", "series") || id.isEmpty()) continue
                val at = instantOf(row["updatedAt"]) ?: instantOf(row["updatedAtMs"]) ?: Instant.now()
                val key = "$category:$type:$id"
                val old = snap.items[key]
                if (old != null && instantOf(old["updatedAt"])!! >= at) continue
                snap.items[key] = obj("category" to category, "mediaType" to type, "mediaId" to id,
                    "mediaTitle" to row.str("mediaTitle").ifEmpty { id }, "poster" to row.strOrNull("poster"), "year" to row.strOrNull("year"),
                    "progressPercent" to row.int("progressPercent")?.coerceIn(0, 100), "updatedAt" to at.iso(), "updatedAtMs" to at.toEpochMilli())
                changed = true
            }
            for (row in c.body.objs("removedItems")) {
                val key = "${row.str("category")}:${row.str("mediaType")}:${row.str("mediaId")}"
                val removedAt = instantOf(row["removedAt"]) ?: Instant.now()
                val old = snap.items[key] ?: continue
                if (instantOf(old["updatedAt"])!! <= removedAt) { snap.items.remove(key); changed = true }
            }
            if (changed) { snap.version++; snap.revision = maxOf(Instant.now(), snap.revision.plusMillis(1)) }
            val action = when { !changed -> "skipped"; snap.items.isEmpty() -> "cleared"; else -> "merged" }
            return json(obj("action" to action, "count" to incoming.size, "serverCount" to snap.items.size, "version" to snap.version.toString(),
                "revision" to snap.revision.iso()))
        }
    }
}
