package com.oblafen.streamforge.ai

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists assistant sessions per profile and per slot (home recommendations
 * or the assistant screen) in SharedPreferences.
 */
class AiAssistantStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("streamforge_ai_sessions", Context.MODE_PRIVATE)

    fun load(profileId: String, slot: String = SLOT_ASSISTANT): AiAssistantSession? {
        val key = key(profileId, slot)
        val raw = prefs.getString(key, null) ?: return null
        // Any parse failure yields null but leaves the stored entry in place; the returns inside
        // this lambda exit load directly.
        return runCatching {
            val o = JSONObject(raw)
            // Home sessions without the current schemaVersion are discarded;
            // assistant sessions are never dropped for this reason.
            if (slot == SLOT_HOME && o.optInt("schemaVersion", 0) != HOME_SCHEMA_VERSION) {
                // Removing the stale entry means later loads return null straight from the missing
                // key.
                prefs.edit().remove(key).apply()
                return null
            }
            val picks = o.optJSONArray("picks") ?: JSONArray()
            val parsedPicks = buildList {
                for (i in 0 until picks.length()) {
                    val p = picks.optJSONObject(i) ?: continue
                    val title = p.optString("title").trim()
                    if (title.isBlank()) continue
                    // A type other than "movie" or "series" becomes null, as does a blank year.
                    val pick = AiPick(
                        id = p.optString("id"),
                        title = title,
                        year = p.optString("year").takeIf { it.isNotBlank() },
                        type = p.optString("type").takeIf { it == "movie" || it == "series" },
                        reason = p.optString("reason").trim(),
                        confidence = p.optInt("confidence", 0),
                    )
                    // Drop invalid Home picks (short or generic reason, invalid confidence).
                    if (slot != SLOT_HOME || isValidHomePick(pick)) add(pick)
                }
            }
            // A Home restore left with zero valid picks is no session at all.
            if (slot == SLOT_HOME && parsedPicks.isEmpty()) {
                prefs.edit().remove(key).apply()
                return null
            }
            // A missing intent reads as "question" and a missing selectedType as "any".
            AiAssistantSession(
                question = o.optString("question"),
                answer = o.optString("answer"),
                intent = o.optString("intent", "question"),
                selectedType = o.optString("selectedType", "any"),
                picks = parsedPicks,
                generatedAt = o.optLong("generatedAt", 0L),
            )
        }.getOrNull()
    }

    fun save(profileId: String, session: AiAssistantSession, slot: String = SLOT_ASSISTANT) {
        val picks = JSONArray()
        // Uses the same check as load, so Home picks written here pass it again on restore.
        session.picks
            .filter { slot != SLOT_HOME || isValidHomePick(it) } // never persist invalid Home picks
            .forEach { p ->
                picks.put(
                    JSONObject()
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("year", p.year)
                        .put("type", p.type)
                        .put("reason", p.reason)
                        .put("confidence", p.confidence)
                )
            }
        val json = JSONObject()
            .put("question", session.question)
            .put("answer", session.answer)
            .put("intent", session.intent)
            .put("selectedType", session.selectedType)
            .put("picks", picks)
            .put("generatedAt", session.generatedAt)
        // Only Home sessions are stamped, matching the version check in load.
        if (slot == SLOT_HOME) json.put("schemaVersion", HOME_SCHEMA_VERSION)
        prefs.edit().putString(key(profileId, slot), json.toString()).apply()
    }

    fun clear(profileId: String, slot: String = SLOT_ASSISTANT) {
        prefs.edit().remove(key(profileId, slot)).apply()
    }

    /**
     * A blank profile id maps to "default", so slot "home" with profile "" gives the key
     * "home_default".
     */
    private fun key(profileId: String, slot: String): String =
        slot + "_" + profileId.ifBlank { "default" }

    /**
     * A Home pick is valid when it has a confidence in 1..100 and a specific
     * reason of at least 20 characters that contains no generic filler phrase.
     */
    private fun isValidHomePick(p: AiPick): Boolean {
        // A pick read without a confidence gets 0, so it always fails here.
        if (p.confidence !in 1..100) return false
        val reason = p.reason.trim()
        // Length is counted after trimming, so padding cannot lift a 19-character reason past the
        // limit.
        if (reason.length < 20) return false
        // Lowercasing makes the match case-insensitive, since every fragment is lowercase; "Based
        // On Your Profile" is rejected.
        val lower = reason.lowercase()
        if (GENERIC_HOME_REASON_FRAGMENTS.any { lower.contains(it) }) return false
        return true
    }

    companion object {
        const val SLOT_ASSISTANT = "assistant"
        const val SLOT_HOME = "home"
        // Version stamped on Home sessions; Home sessions with another version are discarded on load.
        private const val HOME_SCHEMA_VERSION = 2

        // Generic filler phrases; a Home pick whose reason contains one is dropped.
        private val GENERIC_HOME_REASON_FRAGMENTS = listOf(
            "fresh pick",
            "based on your profile",
            "available catalog",
            "you may enjoy",
            "popular choice",
            "matches your profile",
            "fits your taste",
        )
    }
}
