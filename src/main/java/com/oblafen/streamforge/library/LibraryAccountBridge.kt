/*
 * Records which server account and local profile are active in the "streamforge_library"
 * preferences, and moves per-profile library data when an account is linked. Library data is
 * stored under keys made of a base name, an underscore and a profile id. Moving data therefore
 * means reading the source-suffixed keys and writing merged values under the target suffix.
 * linkAccount runs any migration before it writes the account fields. Linking, selecting a profile
 * and signing out each end by calling refresh on the library manager.
 */
package com.oblafen.streamforge.library

import android.content.Context
import android.content.SharedPreferences
import com.oblafen.streamforge.auth.AccountProfile
import org.json.JSONArray
import org.json.JSONObject

/** Keeps persisted local library data tied to the active signed-in profile. */
class LibraryAccountBridge(
    context: Context,
    private val library: LibraryManager,
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)
    private val communityPrefs = context.applicationContext
        .getSharedPreferences("streamforge_community", Context.MODE_PRIVATE)

    fun activeLocalProfileId(): String? = prefs.getString(KEY_ACTIVE_PROFILE, null)

    fun linkedAccountId(): String? = prefs.getString(KEY_SERVER_ACCOUNT_ID, null)

    /**
     * A null or blank id never counts as linked. Without this guard, a null id would match an
     * unlinked state where the stored id is also null.
     */
    fun isLinkedTo(accountId: String?): Boolean =
        !accountId.isNullOrBlank() && linkedAccountId() == accountId

    fun isLinkedProfile(accountId: String?, profileId: String?): Boolean =
        isLinkedTo(accountId) && !profileId.isNullOrBlank() && activeLocalProfileId() == profileId

    /**
     * Only the exact text "[]" or "{}" counts as empty, so any other stored string counts as data,
     * including malformed text. When the default finds no active profile, the result is false.
     */
    fun hasLocalLibraryData(profileId: String? = activeLocalProfileId()): Boolean {
        if (profileId == null) return false
        val listKeys = listOf("favorites_$profileId", "history_$profileId", "liked_$profileId")
        if (listKeys.any { prefs.getString(it, "[]") != "[]" }) return true
        val watchedCount = prefs.getStringSet("watched_$profileId", emptySet())?.size ?: 0
        val ratingsCount = prefs.getString("ratings_$profileId", "{}") != "{}"
        return watchedCount > 0 || ratingsCount
    }

    /**
     * Stores the server account and its profiles locally, optionally moving the library data of
     * [migrateFromProfileId] into the active profile first.
     */
    fun linkAccount(
        accountId: String,
        displayName: String,
        profiles: List<AccountProfile>,
        activeProfileId: String?,
        migrateFromProfileId: String? = null,
    ) {
        if (profiles.isEmpty()) return
        // Falls back to the first profile when the requested id is null or not in the list. For
        // example, active "p9" with profiles [p1, p2] resolves to p1.
        val activeId = activeProfileId?.takeIf { id -> profiles.any { it.id == id } } ?: profiles.first().id
        // Migration runs only for a non-blank source that differs from the resolved target. It
        // runs before the account keys are written and before refresh.
        if (!migrateFromProfileId.isNullOrBlank() && migrateFromProfileId != activeId) {
            migrateProfileData(migrateFromProfileId, activeId)
            migrateCommunityIdentity(migrateFromProfileId, activeId)
        }
        val profilesJson = JSONArray()
        profiles.forEach { profile ->
            profilesJson.put(JSONObject().put("id", profile.id).put("name", profile.name))
        }
        // Linking always clears the stored pin and replaces the stored profiles list as a whole.
        prefs.edit()
            .putString(KEY_SERVER_ACCOUNT_ID, accountId)
            .putString(KEY_ACCOUNT_NAME, displayName)
            .putString(KEY_PROFILES, profilesJson.toString())
            .putString(KEY_ACTIVE_PROFILE, activeId)
            .remove(KEY_LOCAL_PIN)
            .apply()
        library.refresh()
    }

    /**
     * Delegates to linkAccount without migration, so it also re-resolves the active profile,
     * clears the pin and refreshes.
     */
    fun syncProfiles(
        accountId: String,
        displayName: String,
        profiles: List<AccountProfile>,
        activeProfileId: String?,
    ) = linkAccount(accountId, displayName, profiles, activeProfileId, migrateFromProfileId = null)

    fun selectProfile(profileId: String) {
        prefs.edit().putString(KEY_ACTIVE_PROFILE, profileId).apply()
        library.refresh()
    }

    /**
     * Signing out leaves the stored profiles list and all per-profile library keys in place. Only
     * the account identity, pin and active profile are removed.
     */
    fun signOut() {
        prefs.edit()
            .remove(KEY_SERVER_ACCOUNT_ID)
            .remove(KEY_ACCOUNT_NAME)
            .remove(KEY_LOCAL_PIN)
            .remove(KEY_ACTIVE_PROFILE)
            .apply()
        library.refresh()
    }

    private fun migrateProfileData(sourceId: String, targetId: String) {
        mergeTitleList("favorites", sourceId, targetId)
        mergeTitleList("history", sourceId, targetId)
        mergeTitleList("liked", sourceId, targetId)
        mergeStringSet("watched", sourceId, targetId)
        mergeStringSet("genres", sourceId, targetId)
        mergeRatings(sourceId, targetId)
    }

    /**
     * Copies client_key and token only when the target has no entry, so an existing target
     * identity is kept. The source entries are not removed.
     */
    private fun migrateCommunityIdentity(sourceId: String, targetId: String) {
        val editor = communityPrefs.edit()
        listOf("client_key", "token").forEach { base ->
            val source = "${base}_$sourceId"
            val target = "${base}_$targetId"
            if (!communityPrefs.contains(target)) {
                communityPrefs.getString(source, null)?.let { editor.putString(target, it) }
            }
        }
        editor.apply()
    }

    /**
     * Source entries are added first, so on a duplicate the source copy is kept and the target
     * copy is dropped. Duplicates match on type:id:videoId, with missing fields read as empty
     * strings; a movie with no videoId keys as "movie:tt1:". Non-object entries are skipped.
     */
    private fun mergeTitleList(prefix: String, sourceId: String, targetId: String) {
        val source = readArray("${prefix}_$sourceId")
        // An empty or unreadable source returns without writing, which leaves the target
        // untouched.
        if (source.length() == 0) return
        val target = readArray("${prefix}_$targetId")
        val merged = JSONArray()
        val seen = LinkedHashSet<String>()
        fun add(array: JSONArray) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val key = listOf(item.optString("type"), item.optString("id"), item.optString("videoId"))
                    .joinToString(":")
                if (seen.add(key)) merged.put(item)
            }
        }
        add(source)
        add(target)
        prefs.edit().putString("${prefix}_$targetId", merged.toString()).apply()
    }

    private fun mergeStringSet(prefix: String, sourceId: String, targetId: String) {
        val source = prefs.getStringSet("${prefix}_$sourceId", emptySet()).orEmpty()
        if (source.isEmpty()) return
        // The union is built as a new set. An empty source has already returned without writing.
        val merged = (source + prefs.getStringSet("${prefix}_$targetId", emptySet()).orEmpty()).toSet()
        prefs.edit().putStringSet("${prefix}_$targetId", merged).apply()
    }

    /**
     * Target values are put last, so a title rated in both profiles keeps the target rating:
     * source {a:3} and target {a:5} give a:5. optInt turns non-numeric values into 0. When both
     * sides are empty, nothing is written.
     */
    private fun mergeRatings(sourceId: String, targetId: String) {
        val source = readObject("ratings_$sourceId")
        val target = readObject("ratings_$targetId")
        val merged = JSONObject()
        source.keys().forEach { merged.put(it, source.optInt(it)) }
        target.keys().forEach { merged.put(it, target.optInt(it)) }
        if (merged.length() > 0) {
            prefs.edit().putString("ratings_$targetId", merged.toString()).apply()
        }
    }

    /**
     * A missing key and malformed JSON both yield an empty array, so the merges treat corrupt data
     * as having no entries.
     */
    private fun readArray(key: String): JSONArray = runCatching {
        JSONArray(prefs.getString(key, "[]") ?: "[]")
    }.getOrDefault(JSONArray())

    private fun readObject(key: String): JSONObject = runCatching {
        JSONObject(prefs.getString(key, "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    private companion object {
        const val KEY_SERVER_ACCOUNT_ID = "server_account_id"
        const val KEY_ACCOUNT_NAME = "account_name"
        const val KEY_PROFILES = "profiles"
        const val KEY_LOCAL_PIN = "pin"
        const val KEY_ACTIVE_PROFILE = "active_profile"
    }
}
