package launcher

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host's part (not app code): a second person's phone, so that two people can share. It signs in to the
 * replacement server as another account (registering it the first time) and makes the HTTP calls that person's app
 * makes: follow, befriend, share a collection (an invite), accept what was sent to it. The first phone is the app under
 * the launcher or test; the profile it addresses is the one signed in there.
 */
class SecondPhone(email: String) {
    private val token: String
    val profileId: String
    val name: String = email.substringBefore('@')

    init {
        val login = JSONObject().put("email", email).put("password", PASSWORD).put("deviceName", "Second phone")
        val (status, reply) = serverCall("POST", "$ACCOUNTS/auth/login", body = login).takeIf { it.first == 200 }
            ?: serverCall("POST", "$ACCOUNTS/auth/register", body = login.put("displayName", name))
        check(status in 200..299) { "second phone could not sign in as $email: $reply" }
        val session = JSONObject(reply)
        token = session.getString("token")
        profileId = session.getJSONArray("profiles").getJSONObject(0).getString("id")
    }

    fun follow(target: String) = social("POST", "/social/follow", JSONObject().put("targetProfileId", target))

    /** A friend request, or the friendship itself where the other person asked first. */
    fun befriend(target: String) = social("POST", "/social/friend-request", JSONObject().put("targetProfileId", target))

    /** Shares a collection of this phone's own with the target: the target gets an invite. Titles by catalogue id. */
    fun share(target: String, collection: String, titleIds: List<String>, collaborate: Boolean) =
        social("POST", "/social/collections/share", JSONObject()
            .put("collectionId", "second-phone-" + collection.lowercase().replace(Regex("[^a-z0-9]+"), "-"))
            .put("name", collection)
            .put("items", JSONArray().apply { titleIds.forEach { put(title(it)) } })
            .put("targetProfileId", target)
            .put("mode", if (collaborate) "collaborate" else "readonly"))

    /** Accepts every collection invite and friend request sent to this phone's profile. */
    fun acceptAll(): List<String> {
        val invites = JSONObject(social("GET", "/social/collections/invites?profileId=$profileId")).getJSONArray("invites")
        val requests = JSONObject(social("GET", "/social/friend-requests?profileId=$profileId")).getJSONArray("requests")
        return (0 until invites.length()).map { invites.getJSONObject(it) }.map {
            "invite to \"${it.optString("collectionName")}\": " + social("POST", "/social/collections/invite/${it.getString("id")}/accept", JSONObject())
        } + (0 until requests.length()).map { requests.getJSONObject(it) }.map {
            "friend request from ${it.optString("name")}: " + social("POST", "/social/friend-request/${it.getString("id")}/accept", JSONObject())
        }
    }

    /** A title as this phone's app keeps it, from the metadata add-on. */
    private fun title(id: String): JSONObject {
        val meta = listOf("movie", "series").firstNotNullOfOrNull { type ->
            serverCall("GET", "https://v3-cinemeta.strem.io/meta/$type/$id.json").takeIf { it.first == 200 }?.let { JSONObject(it.second).getJSONObject("meta") }
        } ?: error("no title $id in the catalogue")
        return JSONObject().put("id", id).put("type", meta.getString("type")).put("name", meta.getString("name"))
            .put("poster", meta.optString("poster")).put("savedAt", System.currentTimeMillis())
    }

    private fun social(method: String, path: String, body: JSONObject? = null): String {
        val (status, reply) = serverCall(method, "https://streamforge-auth.example$path", token, body?.put("profileId", profileId))
        check(status in 200..299) { "second phone: $method $path answered $status $reply" }
        return reply
    }

    companion object {
        private const val ACCOUNTS = "https://account-api.example"
        const val PASSWORD = "second-phone-1"
    }
}

/** One HTTPS call to the replacement server (the JVM's hosts file maps its hosts), as a phone's app or a shell makes it: (status, body). */
fun serverCall(method: String, url: String, token: String? = null, body: JSONObject? = null): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Accept", "application/json")
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = connection.responseCode
    val text = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
    connection.disconnect()
    return status to text
}
