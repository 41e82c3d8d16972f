// Replacement server (stand-in for the app's hosts), not app code: updates.example (the latest release for
// the sent version and channel, from data/updates.json, with the file's real SHA-256) and
// streamforge-download.example (the release files, and a small page for shared title/collection links).
package stubserver

import java.io.File
import java.security.MessageDigest

/**
 * Answers GET updates/latest from data/updates.json with the highest versionCode for the channel,
 * which defaults to phone. The release counts as available only above currentVersionCode, and as
 * mandatory when the current code is below its minimum. download serves those .apk files, and
 * small HTML pages that link shared titles or collections into the app.
 */
object Updates {
    fun handle(c: Call): Reply {
        if (!c.route("GET", "updates", "latest")) fail(404, "Not found")
        c.account
        val current = c.query["currentVersionCode"]?.toLongOrNull() ?: fail(400, "currentVersionCode is required")
        val channel = c.query["channel"]?.takeIf { it.isNotBlank() } ?: "phone"
        val releases = (Json.parse(File(c.st.data, "updates.json").readText()) as Map<*, *>).objs("releases")
        val latest = releases.filter { it.str("channel") == channel }.maxByOrNull { it.long("versionCode") ?: 0L }
            ?: return json(obj("available" to false, "versionCode" to current))
        if ((latest.long("versionCode") ?: 0L) <= current) return json(obj("available" to false, "versionCode" to latest.long("versionCode"), "versionName" to latest.str("versionName")))
        val file = File(c.st.data, "updates/" + latest.str("file"))
        return json(obj("available" to true, "versionCode" to latest.long("versionCode"), "versionName" to latest.str("versionName"),
            "minimumSupportedVersionCode" to latest.long("minimumSupportedVersionCode"),
            "apkUrl" to "https://streamforge-download.example/apk/${file.name}", "sha256" to sha256(file), "sizeBytes" to file.length(),
            "releaseNotes" to latest.list("releaseNotes"), "publishedAt" to latest.strOrNull("publishedAt"), "mandatory" to (current < (latest.long("minimumSupportedVersionCode") ?: 1L))))
    }

    fun download(c: Call): Reply {
        val s = c.segments
        return when {
            (c.method == "GET" || c.method == "HEAD") && s.size == 2 && s[0] == "apk" -> {
                c.account
                val f = File(c.st.data, "updates/" + File(s[1]).name).takeIf { it.isFile && it.extension == "apk" } ?: fail(404, "No such release file")
                Reply(200, f.readBytes(), "application/vnd.android.package-archive", mapOf("Content-Disposition" to "attachment; filename=\"${f.name}\""))
            }
            c.method == "GET" && s.size >= 2 && s[0] in setOf("movie", "series", "collection") -> {
                val name = if (s[0] == "collection") c.st.collections[s[1]]?.name ?: "A shared collection" else c.st.catalog.find(s[1])?.str("name") ?: fail(404, "Unknown title")
                val app = if (s[0] == "collection") "cinemize://collection?id=${s[1]}" else "cinemize://open?type=${s[0]}&id=${s[1]}" + (if (s.size >= 4) "&season=${s[2]}&episode=${s[3]}" else "")
                Reply(200, "<!doctype html><html><head><title>${name.replace("<", "&lt;")}</title></head><body><h1>${name.replace("<", "&lt;")}</h1><p><a href=\"$app\">Open in Cinemize</a></p></body></html>".toByteArray(), "text/html; charset=utf-8")
            }
            else -> fail(404, "Not found")
        }
    }

    fun sha256(f: File): String = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
