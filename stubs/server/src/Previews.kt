// Replacement server (stand-in for the app's hosts), not app code: preview-service.example (also answers as
// previews.example). Coming-soon previews from the catalogue: sent titles with a future release (or a future
// episode), upcoming catalogue titles sharing a genre with them, and trailers for the recommended titles sent.
package stubserver

import java.time.Instant

object Previews {
    fun handle(c: Call): Reply {
        if (!c.route("POST", "coming-soon")) fail(404, "Not found")
        val cat = c.st.catalog
        val now = Instant.now()
        fun future(raw: String?) = raw?.let { runCatching { Instant.parse(it) }.getOrNull() }?.isAfter(now) == true
        val upcoming = c.body.objs("upcomingTitles").take(24)
        val out = mutableListOf<Obj>()
        fun add(meta: Map<*, *>, kind: String, trailer: String?, ep: Map<*, *>? = null, channel: String? = null) {
            val id = trailer ?: return
            if (out.any { it["mediaId"] == meta.str("id") }) return
            out += obj("youtubeVideoId" to id, "mediaId" to meta.str("id"), "mediaType" to meta.str("type"), "title" to meta.str("name"),
                "kind" to kind, "trailerType" to if (ep != null) "Season ${ep.int("season")} trailer" else "Official trailer",
                "season" to ep?.int("season"), "episode" to ep?.int("episode"),
                "releaseDate" to (ep?.strOrNull("released") ?: meta.strOrNull("released"))?.take(10), "channel" to channel)
        }
        val sent = upcoming.mapNotNull { t -> cat.find(t.str("id"))?.takeIf { it.str("type") == t.str("type").ifEmpty { it.str("type") } } }
        for (meta in sent) {
            val next = meta.objs("videos").filter { future(it.strOrNull("released")) }.minByOrNull { it.str("released") }
            if (next != null) add(meta, "coming_soon", meta.strOrNull("trailer"), next, "Cinemeta")
            else if (future(meta.strOrNull("released"))) add(meta, "coming_soon", meta.strOrNull("trailer"), channel = "Cinemeta")
        }
        val genres = sent.flatMap { it.list("genres") }.toSet()
        cat.metas.filter { m -> future(m.strOrNull("released")) && m.list("genres").any { it in genres } }
            .forEach { add(it, "coming_soon", it.strOrNull("trailer"), channel = "Cinemeta") }
        for (t in c.body.objs("recommendedTitles").take(16)) {
            val meta = cat.find(t.str("id")) ?: obj("id" to t.str("id"), "type" to t.str("type"), "name" to t.str("name"))
            add(meta, "recommended", meta.strOrNull("trailer") ?: youtubeId(t.strOrNull("trailerUrl")))
        }
        return json(obj("previews" to out))
    }

    private fun youtubeId(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.matches(Regex("[A-Za-z0-9_-]{6,}"))) return v
        return listOf("[?&]v=([A-Za-z0-9_-]{6,})", "youtu\\.be/([A-Za-z0-9_-]{6,})", "youtube\\.com/(?:embed|shorts)/([A-Za-z0-9_-]{6,})")
            .firstNotNullOfOrNull { Regex(it).find(v)?.groupValues?.get(1) }
    }
}
