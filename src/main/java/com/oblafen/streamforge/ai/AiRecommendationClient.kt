/*
 * Sends one recommendation request per call to a fixed HTTPS endpoint and turns the JSON reply
 * into an AiRecommendationResult. recommend builds the body from the trimmed prompt, the type and
 * year range taken from the request text, the library's taste lists and a slice of the catalogue.
 * It posts that body on the IO dispatcher and parses the answer, the intent and the picks. titles
 * caps each library list before it is sent. Any throwable, as well as a non-2xx status, ends as a
 * result that carries only an error, so callers never see an exception.
 */
package com.oblafen.streamforge.ai

import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val RECOMMENDATIONS_ENDPOINT = "https://player-ai.example/recommendations"

/**
 * Asks the app's AI service for titles that answer a request (For You, Discover, Ask AI on phone and
 * TV). The request carries the prompt, the type it asks for, the profile's taste signals and the
 * catalogue the app has loaded; AiCatalogMatcher then resolves the returned picks to catalogue items.
 */
class AiRecommendationClient {

    /**
     * Runs entirely on Dispatchers.IO. The whole body sits inside one try, so network, JSON and
     * parsing failures all return an error result.
     */
    suspend fun recommend(
        library: LibraryState,
        request: String,
        selectedType: String,
        catalog: List<StremioMetaItem>,
    ): AiRecommendationResult = withContext(Dispatchers.IO) {
        try {
            // The same type and year range are used twice: they go to the server here, and the
            // returned picks are filtered against them at the end.
            val type = AskAiConstraints.inferredType(request, selectedType)
            val years = AskAiConstraints.yearFrom(request)
            // Sizes are capped to bound the payload: the prompt at 1000 characters, the catalogue
            // at 200 items, descriptions at 300 characters and each library list at 40 titles.
            // With no year range, put receives null, and org.json then leaves out yearFrom and
            // yearTo.
            val requestBody = JSONObject()
                .put("prompt", request.trim().take(1000))
                .put("type", type)
                .put("yearFrom", years?.start)
                .put("yearTo", years?.end)
                .put("favorites", titles(library.favorites))
                .put("liked", titles(library.liked))
                .put("history", titles(library.history))
                .put("dismissed", titles(library.dismissedRecommendations))
                .put("ratings", JSONObject(library.ratings.toMap()))
                .put("catalog", JSONArray().apply {
                    catalog.take(200).forEach { item ->
                        put(JSONObject()
                            .put("id", item.id)
                            .put("type", item.type)
                            .put("name", item.name)
                            .put("year", item.year)
                            .put("genres", JSONArray(item.genres))
                            .put("description", item.description?.take(300)))
                    }
                })

            // The read timeout is 45 s, well above the 12 s connect timeout. doOutput must be set
            // before outputStream is used for the POST body.
            val connection = (URL(RECOMMENDATIONS_ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // For non-2xx codes the body is read from errorStream, because inputStream throws for
            // them. A null stream gives an empty body. disconnect runs even when writing or
            // reading throws.
            val (statusCode, responseBody) = try {
                connection.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }

                val code = connection.responseCode
                code to (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
            } finally {
                connection.disconnect()
            }

            // The reply's "error" field is used when it is present and not blank. Otherwise the
            // message names the status, e.g. a 503 gives "AI request failed (503)".
            if (statusCode !in 200..299) {
                val errorMessage = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                return@withContext AiRecommendationResult(error = errorMessage?.takeIf { it.isNotBlank() } ?: "AI request failed ($statusCode)")
            }

            // A 2xx body that is not JSON throws here and ends in the catch. A reply without a
            // picks array gives no picks.
            val response = JSONObject(responseBody)
            val picks = response.optJSONArray("picks") ?: JSONArray()
            AiRecommendationResult(
                answer = response.optString("answer").trim(),
                intent = response.optString("intent").ifBlank { "question" },
                // Picks of another type, or outside the years the request names, are dropped.
                picks = (0 until picks.length()).mapNotNull { index ->
                    val o = picks.optJSONObject(index) ?: return@mapNotNull null
                    // Entries that are not objects, or that have a blank title, are skipped. Blank
                    // year and type become null. confidence defaults to 0 and is clamped, so 150
                    // becomes 100 and -5 becomes 0.
                    AiPick(
                        id = o.optString("id"),
                        title = o.optString("title").trim().ifBlank { return@mapNotNull null },
                        year = o.optString("year").takeIf { it.isNotBlank() },
                        type = o.optString("type").takeIf { it.isNotBlank() },
                        reason = o.optString("reason").trim(),
                        confidence = o.optInt("confidence", 0).coerceIn(0, 100),
                    )
                }.filter { AskAiConstraints.typeAllows(type, it.type) && (years?.matches(it.year) ?: true) },
                error = response.optString("error").takeIf { it.isNotBlank() },
            )
        } catch (error: Throwable) {
            // A throwable without a message gets a fixed text.
            AiRecommendationResult(error = error.message ?: "Unable to reach the AI service")
        }
    }

    /**
     * Only the first 40 entries of the list are sent, each with its id, type, name and year.
     */
    private fun titles(list: List<SavedTitle>) = JSONArray().apply {
        list.take(40).forEach { title ->
            put(JSONObject().put("id", title.id).put("type", title.type).put("name", title.name).put("year", title.year))
        }
    }
}
