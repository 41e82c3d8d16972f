/*
 * Parses and strictly validates the server's social snapshot download, turning each row into a
 * feed item without profile fields. Any missing, mistyped or out-of-range value throws, through
 * check or error, or through JSONObject for bad JSON, rather than being defaulted. The caller
 * therefore gets either a fully checked snapshot or an exception.
 */
package com.oblafen.streamforge.social

import java.time.Instant

import org.json.JSONObject

private const val SOCIAL_ENDPOINT = "https://social-auth.example"

public fun parseSocialSnapshotResponse(raw: String): SocialSnapshot {
    val root = JSONObject(raw)
    val rawItems = root.optJSONArray("items") ?: error("Snapshot items missing")
    val count = root.snapshotNonNegativeInt("count")
    // count must equal the actual length of the items array, so count 3 with two items throws.
    check(count == rawItems.length()) { "Snapshot count mismatch" }
    val revision = root.snapshotString("revision")
    // revision must parse as an ISO-8601 instant; the client later sends it back as baseRevision.
    check(runCatching { Instant.parse(revision) }.isSuccess) {
        "Invalid snapshot revision"
    }
    val downloadReceipt = root.snapshotString("downloadReceipt")
    // The receipt must be exactly 64 lowercase hex characters.
    check(Regex("^[a-f0-9]{64}$").matches(downloadReceipt)) {
        "Invalid snapshot receipt"
    }
    val items = buildList {
        repeat(rawItems.length()) { index ->
            val item = rawItems.optJSONObject(index)
                ?: error("Malformed snapshot item")
            val category = item.snapshotString("category")
            val mediaType = item.snapshotString("mediaType")
            val updatedAt = item.snapshotString("updatedAt")
            // Each row needs one of four categories, a movie or series type, and an ISO instant in
            // updatedAt; mediaId and mediaTitle must be non-blank strings.
            check(category in setOf(
                "favorite",
                "like",
                "currently_watching",
                "watched",
            )) { "Malformed snapshot item" }
            check(mediaType in setOf("movie", "series")) {
                "Malformed snapshot item"
            }
            check(runCatching { Instant.parse(updatedAt) }.isSuccess) {
                "Malformed snapshot item"
            }
            // Snapshot rows carry no profile identity, so those fields are left empty, and a JSON
            // null or blank poster or year becomes null.
            add(SocialFeedItem(
                profileId = "",
                name = "",
                handle = "",
                category = category,
                mediaType = mediaType,
                mediaId = item.snapshotString("mediaId"),
                mediaTitle = item.snapshotString("mediaTitle"),
                poster = if (item.isNull("poster")) null else item.optString("poster").ifBlank { null },
                year = if (item.isNull("year")) null else item.optString("year").ifBlank { null },
                progressPercent = item.snapshotProgressPercent(),
                updatedAt = updatedAt,
            ))
        }
    }
    return SocialSnapshot(
        items, count, root.snapshotString("version"), revision, downloadReceipt
    )
}

private fun JSONObject.snapshotString(name: String): String {
    check(has(name) && !isNull(name)) { "$name missing" }
    return (opt(name) as? String)?.takeIf(String::isNotBlank)
        ?: error("$name invalid")
}

/**
 * Accepts whole numbers only, so 4.0 passes while 4.5 and -1 throw.
 */
private fun JSONObject.snapshotNonNegativeInt(name: String): Int {
    check(has(name) && !isNull(name)) { "$name missing" }
    val number = opt(name) as? Number ?: error("$name invalid")
    val value = number.toLong()
    check(number.toDouble() == value.toDouble() && value in 0..Int.MAX_VALUE) {
        "$name invalid"
    }
    return value.toInt()
}

/**
 * Absent or JSON null progress gives null. A non-number, a fraction or a value outside 0..100
 * throws: 42.0 passes, but 42.5 fails because it truncates to 42.
 */
private fun JSONObject.snapshotProgressPercent(): Int? {
    val raw = opt("progressPercent")
    if (raw == null || raw == JSONObject.NULL) return null
    val number = raw as? Number
        ?: error("Malformed snapshot progress")
    val value = number.toInt()
    check(number.toDouble() == value.toDouble() && value in 0..100) {
        "Malformed snapshot progress"
    }
    return value
}
