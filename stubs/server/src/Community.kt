// Replacement server (stand-in for the app's hosts), not app code: community-api.example (reviews per title,
// one per profile) and the ratings routes of streamforge-auth.example (average, count, the profile's rating).
package stubserver

import java.time.Instant

object Community {
    fun handle(c: Call): Reply {
        if (c.segments != listOf("reviews")) fail(404, "Not found")
        val type = (if (c.method == "PUT") c.body.str("mediaType") else c.query["mediaType"].orEmpty()).ifEmpty { fail(400, "mediaType is required") }
        val id = (if (c.method == "PUT") c.body.str("mediaId") else c.query["mediaId"].orEmpty()).ifEmpty { fail(400, "mediaId is required") }
        var me = c.query["profileId"]?.takeIf { it.isNotEmpty() }
        when (c.method) {
            "GET" -> Unit
            "PUT" -> {
                val p = c.profile(c.body.str("profileId")).also { me = it.id }
                val text = c.body.str("body").ifEmpty { fail(400, "Write something before publishing") }
                if (text.length > 4000) fail(400, "Reviews are limited to 4000 characters")
                val rating = c.body.int("rating")?.also { if (it !in 1..10) fail(400, "Rating must be 1 to 10") }
                val key = "${p.id}:$type:$id"
                val existing = c.st.reviews[key]
                if (existing == null) c.st.reviews[key] = Review(p.id, type, id, c.body.str("mediaTitle").ifEmpty { id }, text, rating, Instant.now())
                else { existing.body = text; existing.rating = rating; existing.mediaTitle = c.body.str("mediaTitle").ifEmpty { existing.mediaTitle }; existing.updatedAt = Instant.now() }
            }
            "DELETE" -> { c.st.reviews.remove("${c.profile(me).id}:$type:$id") }
            else -> fail(405, "Method not allowed")
        }
        val list = c.st.reviews.values.filter { it.mediaType == type && it.mediaId == id }.sortedByDescending { it.updatedAt }
        return json(obj("reviews" to list.map { view(c.st, it) }, "myReview" to list.firstOrNull { it.profileId == me }?.let { view(c.st, it) }))
    }

    private fun view(st: State, r: Review) = obj("id" to r.id, "profileId" to r.profileId, "mediaType" to r.mediaType, "mediaId" to r.mediaId,
        "mediaTitle" to r.mediaTitle, "authorName" to st.profiles[r.profileId]?.name, "body" to r.body, "rating" to r.rating,
        "createdAt" to r.createdAt.iso(), "updatedAt" to r.updatedAt.iso())
}

object Ratings {
    fun handle(c: Call): Reply {
        if (c.segments != listOf("ratings")) fail(404, "Not found")
        val src: (String) -> String = if (c.method == "PUT") { k -> c.body.str(k) } else { k -> c.query[k].orEmpty() }
        val type = src("mediaType").ifEmpty { fail(400, "mediaType is required") }
        val id = src("mediaId").ifEmpty { fail(400, "mediaId is required") }
        var me = src("profileId").takeIf { it.isNotEmpty() }
        when (c.method) {
            "GET" -> Unit
            "PUT" -> {
                val p = c.profile(me).also { me = it.id }
                val value = c.body.int("rating")?.takeIf { it in 1..10 } ?: fail(400, "Rating must be 1 to 10")
                val title = c.body.str("mediaTitle").ifEmpty { id }
                c.st.ratings.compute("${p.id}:$type:$id") { _, old ->
                    old?.apply { rating = value; mediaTitle = title; updatedAt = Instant.now() } ?: Rating(p.id, type, id, title, value, Instant.now())
                }
                Social.friendsOf(c.st, p.id).mapNotNull { c.st.profiles[it] }.filter { Social.canSee(c.st, p.privacy["ratings_visibility"], p, it) }.forEach {
                    c.st.notify(it.id, "rating", "${p.name} rated $title $value/10", p, obj("mediaType" to type, "mediaId" to id, "mediaTitle" to title), value)
                }
            }
            "DELETE" -> c.st.ratings.remove("${c.profile(me).id}:$type:$id")
            else -> fail(405, "Method not allowed")
        }
        val all = c.st.ratings.values.filter { it.mediaType == type && it.mediaId == id }
        return json(obj("average" to if (all.isEmpty()) null else Math.round(all.map { it.rating }.average() * 10) / 10.0,
            "count" to all.size, "userRating" to all.firstOrNull { it.profileId == me }?.rating))
    }

    /** Hands ratings kept under a pre-account legacy token ("legacy:<token>" as owner) over to the profile. */
    fun migrate(c: Call): Reply {
        val p = c.profile(c.body.str("profileId"))
        val legacy = "legacy:" + c.body.str("legacyToken").ifEmpty { fail(400, "legacyToken is required") }
        val moved = c.st.ratings.entries.filter { it.value.profileId == legacy }
        moved.forEach { (key, r) ->
            c.st.ratings.remove(key)
            c.st.ratings.putIfAbsent("${p.id}:${r.mediaType}:${r.mediaId}", Rating(p.id, r.mediaType, r.mediaId, r.mediaTitle, r.rating, r.updatedAt))
        }
        return json(obj("status" to "migrated", "migrated" to moved.size))
    }
}
