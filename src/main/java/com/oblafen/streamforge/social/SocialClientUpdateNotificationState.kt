package com.oblafen.streamforge.social

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SocialClient.updateNotificationStateBody(
    ids: List<String>,
    path: String,
    profileId: String,
): SocialResult<Int> {
    // Empty input returns zero before any token check or request.
    if (ids.isEmpty()) return SocialResult(value = 0)
    val token = tokenStore.load()
        ?: return SocialResult(error = "Sign in required")
    // Only the first 100 ids are sent.
    val result = request(
        "POST",
        path,
        token,
        JSONObject()
            .put("profileId", profileId)
            .put("ids", JSONArray(ids.take(100))),
    )
    return result.parseValue { it.optInt("updated", 0) }
}
