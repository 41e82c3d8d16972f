/*
 * Builds shareable HTTPS links and share text for titles and collections, and parses incoming
 * links back into CinemizeDeepLink values. titleUri and collectionUri both target the share host,
 * and parse accepts that host, the legacy host and the app's own scheme, so the links it builds
 * parse back. shareText wraps titleUri with a readable heading and an optional summary. Parsing
 * first tries the web path form type/id, then falls back to an action named by the first path
 * segment for web links or by the host for the app scheme, reading values from query parameters.
 * An unrecognised scheme, host, action or type, or a blank id, yields null.
 */
package com.oblafen.streamforge.deeplink

import android.net.Uri

object CinemizeDeepLinks {
    const val SCHEME = "cinemize"
    const val HTTPS_SCHEME = "https"
    const val HOST_OPEN = "open"
    const val HOST_COLLECTION = "collection"

    const val LEGACY_HOST = "streamforge-auth.example"
    const val SHARE_HOST = "streamforge-download.example"

    /**
     * Any type other than "series", with case and surrounding spaces ignored, becomes "movie"; for
     * example (" Series", "42", 2, 3) gives the path series/42 with query s=2&e=3.
     */
    fun titleUri(
        type: String,
        id: String,
        season: Int? = null,
        episode: Int? = null
    ): Uri = Uri.Builder()
        .scheme(HTTPS_SCHEME)
        .authority(SHARE_HOST)
        .appendPath(if (type.trim().equals("series", ignoreCase = true)) "series" else "movie")
        .appendPath(id.trim())
        .apply {
            season?.let { appendQueryParameter("s", it.toString()) }
            episode?.let { appendQueryParameter("e", it.toString()) }
        }
        .build()

    fun collectionUri(collectionId: String): Uri = Uri.Builder()
        .scheme(HTTPS_SCHEME)
        .authority(SHARE_HOST)
        .appendPath(HOST_COLLECTION)
        .appendQueryParameter("id", collectionId.trim())
        .build()

    fun shareText(
        name: String,
        type: String,
        id: String,
        year: String? = null,
        season: Int? = null,
        episode: Int? = null,
        summary: String? = null
    ): String {
        val link = titleUri(type, id, season, episode).toString()
        // Collapses whitespace runs to single spaces and caps the text at 280 characters; a blank
        // result drops the summary block entirely.
        val cleanSummary = summary
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(280)
            ?.takeIf { it.isNotBlank() }

        return buildString {
            append(name)
            year?.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
            // Season 2 with episode 5 appends " • S2E5", while an episode alone appends " • E5".
            if (season != null || episode != null) {
                append(" • ")
                season?.let { append("S$it") }
                episode?.let { append("E$it") }
            }
            if (cleanSummary != null) {
                append("\n\n")
                append(cleanSummary)
            }
            append("\n\nWatch in Cinemize:\n")
            append(link)
        }
    }

    fun parse(uri: Uri?): CinemizeDeepLink? {
        if (uri == null) return null

        val scheme = uri.scheme.orEmpty()
        val isAppScheme = scheme.equals(SCHEME, ignoreCase = true)
        val host = uri.host.orEmpty()
        val isWebLink = scheme.equals(HTTPS_SCHEME, ignoreCase = true) && (
            host.equals(SHARE_HOST, ignoreCase = true) ||
                host.equals(LEGACY_HOST, ignoreCase = true)
            )
        if (!isAppScheme && !isWebLink) return null
        val segments = uri.pathSegments

        // A web path whose first segment is not movie or series, such as the collection link from
        // collectionUri, falls through to the action lookup below.
        if (isWebLink && segments.size >= 2) {
            val type = segments[0].lowercase()
            val id = segments[1].trim()
            if (type in setOf("movie", "series") && id.isNotBlank()) {
                // Web links prefer the short s and e keys; a value that is not an integer becomes
                // null rather than failing the parse.
                val season = uri.getQueryParameter("s")?.toIntOrNull()
                    ?: uri.getQueryParameter("season")?.toIntOrNull()
                val episode = uri.getQueryParameter("e")?.toIntOrNull()
                    ?: uri.getQueryParameter("episode")?.toIntOrNull()
                return CinemizeDeepLink(
                    kind = CinemizeDeepLink.Kind.TITLE,
                    mediaType = type,
                    mediaId = id,
                    season = season,
                    episode = episode
                )
            }
        }

        // Web links carry the action in the first path segment, app links in the host.
        val action = if (isWebLink) segments.firstOrNull().orEmpty() else host
        return when (action.lowercase()) {
            HOST_OPEN -> {
                val type = uri.getQueryParameter("type")?.trim()?.lowercase().orEmpty()
                val id = uri.getQueryParameter("id")?.trim().orEmpty()
                if (type !in setOf("movie", "series") || id.isBlank()) {
                    null
                } else {
                    // Here the long season and episode keys win over s and e, the reverse of the
                    // web path form.
                    val season = uri.getQueryParameter("season")?.toIntOrNull()
                        ?: uri.getQueryParameter("s")?.toIntOrNull()
                    val episode = uri.getQueryParameter("episode")?.toIntOrNull()
                        ?: uri.getQueryParameter("e")?.toIntOrNull()
                    CinemizeDeepLink(
                        kind = CinemizeDeepLink.Kind.TITLE,
                        mediaType = type,
                        mediaId = id,
                        season = season,
                        episode = episode
                    )
                }
            }

            HOST_COLLECTION -> {
                val id = uri.getQueryParameter("id")?.trim().orEmpty()
                // A blank or missing id rejects the link instead of returning a collection with no
                // id.
                if (id.isBlank()) null else CinemizeDeepLink(
                    kind = CinemizeDeepLink.Kind.COLLECTION,
                    collectionId = id
                )
            }

            else -> null
        }
    }
}
