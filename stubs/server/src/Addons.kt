// Replacement server (stand-in for the app's hosts), not app code: the add-on protocol. The metadata add-on
// host StremioClient fixes (v3-cinemeta.strem.io: manifest, catalogs by type with skip paging and search,
// meta with videos and trailers, posters) and the stream add-on a user adds by URL
// (https://stream-addon.example/manifest.json: streams served by this server with Range support, one magnet
// stream from the torrent seed, subtitles as SRT and WebVTT made from the catalogue text).
package stubserver

import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.time.Instant

class Catalog(file: File) {
    val metas: List<Map<*, *>> = (Json.parse(file.readText()) as Map<*, *>).objs("metas")
    private val seedDir = File(file.parentFile, "seed")

    fun find(id: String): Map<*, *>? = metas.firstOrNull { it.str("id") == id }

    /** Titles and episodes whose streams a debrid service has cached (POST /cache/<id>): listed as RD+ from then on. */
    val cached: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Titles and episodes whose stream links expired (POST /expire/<id>; DELETE renews them): their files answer 404. */
    val expired: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** POST /release/<series id>: the series' first episode still to come comes out now; null if none is left. */
    @Suppress("UNCHECKED_CAST")
    fun release(seriesId: String): Map<*, *>? = synchronized(this) {
        val now = Instant.now()
        val next = find(seriesId)?.objs("videos")?.filter { v -> v.strOrNull("released")?.let { Instant.parse(it).isAfter(now) } == true }
            ?.minByOrNull { it.str("released") } ?: return null
        (next as MutableMap<String, Any?>)["released"] = now.minusSeconds(1).toString()
        next
    }
    fun poster(id: String): String? = find(id)?.let { posterUrl(id) }
    fun posterUrl(id: String) = "https://v3-cinemeta.strem.io/poster/$id.png"

    /** The seed folder (named by its infohash) holding the file a title names under "torrent". */
    fun seedFor(meta: Map<*, *>): File? = meta.strOrNull("torrent")?.let { name ->
        seedDir.listFiles()?.firstOrNull { it.isDirectory && File(it, name).isFile }
    }

    /** A title or one of a series' episodes: (meta, episode or null). */
    fun content(videoId: String): Pair<Map<*, *>, Map<*, *>?>? {
        val parts = videoId.split(':')
        val meta = find(parts[0]) ?: return null
        if (parts.size < 3) return meta to null
        val ep = meta.objs("videos").firstOrNull { it.int("season") == parts[1].toIntOrNull() && it.int("episode") == parts[2].toIntOrNull() } ?: return null
        return meta to ep
    }
}

object Addons {
    private const val META = "https://v3-cinemeta.strem.io"
    private const val STREAMS = "https://stream-addon.example"
    private const val PAGE = 5

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun metadata(c: Call): Reply {
        val s = c.segments
        val cat = c.st.catalog
        return when {
            // Unlike the public Cinemeta add-on, whose manifest carries the id com.linvo.cinemeta
            // and lists several catalogues per type, this manifest announces a different id and
            // only the top catalogue for each type, and its genre options are drawn solely from
            // the titles in this server's own catalogue.
            c.route("GET", "manifest.json") -> json(obj("id" to "org.streamforge.replacement.meta", "version" to "1.0.0",
                "name" to "Cinemeta", "description" to "Catalogue of the replacement server (stubs/server/data/catalog.json)",
                "types" to listOf("movie", "series"), "idPrefixes" to listOf("tt"), "resources" to listOf("catalog", "meta"),
                "catalogs" to listOf("movie", "series").map { t -> obj("type" to t, "id" to "top", "name" to "Popular",
                    "extra" to listOf(obj("name" to "search"), obj("name" to "skip"), obj("name" to "genre", "options" to cat.metas.filter { it.str("type") == t }.flatMap { it.list("genres") }.distinct()))) }))
            c.method == "GET" && s.size in 3..4 && s[0] == "catalog" && s.last().endsWith(".json") -> {
                val type = s[1]
                val id = if (s.size == 3) s[2].removeSuffix(".json") else s[2]
                if (id != "top") fail(404, "Unknown catalog")
                val extra = if (s.size == 4) c.path.substringAfterLast('/').removeSuffix(".json").split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") } else emptyMap()
                val search = extra["search"].orEmpty().trim().lowercase()
                val genre = extra["genre"].orEmpty()
                val skip = extra["skip"]?.toIntOrNull() ?: 0
                val hits = cat.metas.filter { it.str("type") == type }
                    .filter { m -> search.isEmpty() || search.split(' ').all { w -> m.str("name").lowercase().contains(w) || m.list("cast").any { it.toString().lowercase().contains(w) } } }
                    .filter { genre.isEmpty() || genre in it.list("genres") }
                    .sortedByDescending { it.str("imdbRating") }
                json(obj("metas" to hits.drop(skip).take(PAGE).map { preview(c.st, it) }))
            }
            c.route("GET", "meta", "*", "*") -> {
                val meta = cat.find(s[2].removeSuffix(".json"))?.takeIf { it.str("type") == s[1] } ?: return json(obj("meta" to null), 404)
                json(obj("meta" to preview(c.st, meta) + obj("videos" to meta.objs("videos").map { v ->
                    val vid = "${meta.str("id")}:${v.int("season")}:${v.int("episode")}"
                    obj("id" to vid, "title" to v.str("title"), "season" to v.int("season"), "episode" to v.int("episode"),
                        "released" to v.strOrNull("released"), "overview" to v.strOrNull("overview"), "thumbnail" to cat.posterUrl(meta.str("id")))
                }, "runtime" to meta.strOrNull("runtime"), "released" to meta.strOrNull("released"))))
            }
            c.route("POST", "release", "*") -> {
                val ep = cat.release(s[1]) ?: fail(404, "No episode of ${s[1]} is still to come")
                json(obj("id" to "${s[1]}:${ep.int("season")}:${ep.int("episode")}", "title" to ep.str("title"), "released" to ep.str("released")))
            }
            c.route("GET", "poster", "*") -> {
                val f = File(c.st.data, "posters/" + File(s[1]).name)
                if (!f.isFile) fail(404, "No poster")
                Reply(200, f.readBytes(), "image/png", mapOf("Cache-Control" to "max-age=86400"))
            }
            else -> fail(404, "Not found")
        }
    }

    private fun preview(st: State, m: Map<*, *>): Obj = obj("id" to m.str("id"), "type" to m.str("type"), "name" to m.str("name"),
        "poster" to st.catalog.posterUrl(m.str("id")), "background" to st.catalog.posterUrl(m.str("id")), "description" to m.strOrNull("description"),
        "releaseInfo" to m.strOrNull("releaseInfo"), "imdbRating" to m.strOrNull("imdbRating"), "genres" to m.list("genres"), "cast" to m.list("cast"),
        "trailers" to listOfNotNull(m.strOrNull("trailer")?.let { obj("source" to it, "type" to "Trailer") }))

    fun streams(c: Call): Reply {
        val s = c.segments
        val cat = c.st.catalog
        return when {
            c.route("GET", "manifest.json") -> json(obj("id" to "example.stream-addon", "version" to "1.0.0", "name" to "Example Streams",
                "description" to "Streams and subtitles from the replacement server", "types" to listOf("movie", "series"),
                "idPrefixes" to listOf("tt"), "resources" to listOf("stream", "subtitles"), "catalogs" to emptyList<Any>()))
            c.route("GET", "stream", "*", "*") -> {
                val videoId = s[2].removeSuffix(".json")
                val (meta, ep) = cat.content(videoId) ?: return json(obj("streams" to emptyList<Any>()))
                if (meta.str("type") != s[1]) return json(obj("streams" to emptyList<Any>()))
                val label = meta.str("name") + (ep?.let { " S%02dE%02d".format(it.int("season"), it.int("episode")) } ?: "")
                val cached = videoId in cat.cached || videoId.substringBefore(':') in cat.cached
                val files = listOf("1080p" to "sample-1080p.mkv", "720p" to "sample-720p.mp4").mapNotNull { (q, name) ->
                    File(c.st.data, "media/$name").takeIf { it.isFile }?.let { f ->
                        obj("name" to (if (cached) "[RD+] Example $q" else "Example $q"), "title" to "$label $q\n👤 0 💾 ${"%.2f".format(f.length() / 1048576.0)} MB",
                            "url" to "$STREAMS/media/${enc(videoId)}/$name",
                            "behaviorHints" to obj("bingeGroup" to "example-$q", "filename" to "${label.replace(' ', '.')}.$q.${name.substringAfterLast('.')}", "notWebReady" to false,
                                "cached" to cached.takeIf { it }))
                    }
                }
                val torrent = cat.seedFor(meta)?.takeIf { ep == null }?.let { dir ->
                    val f = File(dir, meta.str("torrent"))
                    obj("name" to "Example torrent", "title" to "$label 720p\n👤 1 💾 ${"%.1f".format(f.length() / 1048576.0)} MB",
                        "infoHash" to dir.name, "fileIdx" to 0, "behaviorHints" to obj("bingeGroup" to "example-torrent", "filename" to f.name))
                }
                json(obj("streams" to files + listOfNotNull(torrent)))
            }
            c.route("POST", "cache", "*") -> {
                cat.content(s[1]) ?: fail(404, "Unknown title")
                cat.cached += s[1]
                json(obj("cached" to s[1]))
            }
            c.route("POST", "expire", "*") || c.route("DELETE", "expire", "*") -> {
                cat.content(s[1]) ?: fail(404, "Unknown title")
                if (c.method == "POST") cat.expired += s[1] else cat.expired -= s[1]
                json(obj("expired" to (s[1] in cat.expired)))
            }
            c.route("GET", "subtitles", "*", "*") -> {
                val videoId = s[2].removeSuffix(".json")
                if (cat.content(videoId) == null) return json(obj("subtitles" to emptyList<Any>()))
                json(obj("subtitles" to listOf(
                    obj("id" to "$videoId-srt", "url" to "$STREAMS/subs/${enc(videoId)}.srt", "lang" to "eng"),
                    obj("id" to "$videoId-vtt", "url" to "$STREAMS/subs/${enc(videoId)}.vtt", "lang" to "eng"))))
            }
            c.route("GET", "subs", "*") || c.route("HEAD", "subs", "*") -> {
                val name = s[1]
                val (meta, ep) = cat.content(name.substringBeforeLast('.')) ?: fail(404, "No subtitles")
                val vtt = name.endsWith(".vtt")
                Reply(200, subtitles(meta, ep, vtt).toByteArray(), if (vtt) "text/vtt; charset=utf-8" else "application/x-subrip; charset=utf-8")
            }
            (c.method == "GET" || c.method == "HEAD") && s.size == 3 && s[0] == "media" -> {
                cat.content(s[1]) ?: fail(404, "Unknown title")
                if (s[1] in cat.expired || s[1].substringBefore(':') in cat.expired) fail(404, "This link has expired")
                media(c, File(c.st.data, "media/" + File(s[2]).name))
            }
            else -> fail(404, "Not found")
        }
    }

    /** Cues from the title's own text: one sentence every 4 seconds, as SRT or WebVTT. */
    fun subtitles(meta: Map<*, *>, ep: Map<*, *>?, vtt: Boolean): String {
        val lines = listOf(meta.str("name") + (ep?.let { ": " + it.str("title") } ?: "")) +
            (ep?.str("overview") ?: meta.str("description")).split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        fun t(ms: Long) = "%02d:%02d:%02d%s%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, if (vtt) "." else ",", ms % 1000)
        val body = lines.mapIndexed { i, text ->
            val start = 1_000L + i * 4_000L
            (if (vtt) "" else "${i + 1}\n") + "${t(start)} --> ${t(start + 3_500L)}\n$text\n"
        }.joinToString("\n")
        return if (vtt) "WEBVTT\n\n$body" else body
    }

    /** A file with single-range support (206, Content-Range; 416 past the end). */
    fun media(c: Call, f: File): Reply {
        if (!f.isFile) fail(404, "No such file")
        val type = when (f.extension) { "mkv" -> "video/x-matroska"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }
        val len = f.length()
        val range = c.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        val headers = mutableMapOf("Accept-Ranges" to "bytes", "ETag" to "\"${len}-${f.lastModified()}\"")
        if (range == null) return Reply(200, f.readBytes(), type, headers)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) maxOf(0L, len - (b.toLongOrNull() ?: 0L)) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
        if (start >= len || start > end) return Reply(416, ByteArray(0), type, headers + ("Content-Range" to "bytes */$len"))
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(f, "r").use { it.seek(start); it.readFully(bytes) }
        return Reply(206, bytes, type, headers + ("Content-Range" to "bytes $start-$end/$len"))
    }
}
