// Replacement server (stand-in for the app's hosts), not app code: sync-api.example (playback progress per
// profile: PUT merges newer items and applies removals, GET lists) and plugin-sync.example (the add-on
// manifest URLs per profile).
package stubserver

object Sync {
    fun progress(c: Call): Reply = when {
        c.route("GET", "library", "progress") -> {
            val p = c.profile(c.query["profileId"])
            json(obj("items" to (c.st.progress[p.id]?.values?.sortedByDescending { it.long("updatedAtMs") ?: 0L } ?: emptyList())))
        }
        c.route("PUT", "library", "progress") -> {
            val p = c.profile(c.body.str("profileId"))
            val items = c.body.objs("items")
            if (items.size > 100) fail(400, "At most 100 items per request")
            val mine = c.st.progress.getOrPut(p.id) { java.util.concurrent.ConcurrentHashMap() }
            var stored = 0
            synchronized(mine) {
                for (item in items) {
                    val type = item.str("mediaType"); val id = item.str("mediaId")
                    if (type.isEmpty() || id.isEmpty()) continue
                    val key = "$type:$id:${item.str("videoId")}"
                    val updated = item.long("updatedAtMs") ?: java.time.Instant.now().toEpochMilli()
                    if ((mine[key]?.long("updatedAtMs") ?: Long.MIN_VALUE) > updated) continue
                    mine[key] = item.entries.associate { it.key.toString() to it.value }.toMutableMap().also { it["updatedAtMs"] = updated }
                    stored++
                }
                var removed = 0
                for (r in c.body.objs("removedItems")) {
                    val key = "${r.str("mediaType")}:${r.str("mediaId")}:${r.str("videoId")}"
                    val old = mine[key] ?: continue
                    if ((old.long("updatedAtMs") ?: 0L) <= (r.long("removedAtMs") ?: Long.MAX_VALUE)) { mine.remove(key); removed++ }
                }
                json(obj("stored" to stored, "removed" to removed, "count" to mine.size))
            }
        }
        else -> fail(404, "Not found")
    }

    fun plugins(c: Call): Reply = when {
        c.route("GET", "addons") -> json(obj("addons" to (c.st.addons[c.profile(c.query["profileId"]).id] ?: emptyList())))
        c.route("PUT", "addons") -> {
            val p = c.profile(c.query["profileId"] ?: c.body.str("profileId"))
            val sent = c.body.list("addons").map { it.toString().trim() }.filter { it.startsWith("https://", true) }.distinct()
            val list = if (c.body.bool("replace") == true) sent else ((c.st.addons[p.id] ?: emptyList()) + sent).distinct()
            c.st.addons[p.id] = list
            json(obj("addons" to list))
        }
        else -> fail(404, "Not found")
    }
}
