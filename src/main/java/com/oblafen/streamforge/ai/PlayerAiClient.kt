/*
 * Sends a viewer's question to a remote assistant over HTTP, along with media details, subtitle
 * transcript and captured frames, and turns the JSON reply into a PlayerAiAnswer. ask runs on the
 * IO dispatcher, picks up to two usable frames and calls postAsk. If that call fails and frames
 * were sent, ask retries once without frames. postAsk caps the length of each field, posts the
 * body and maps non-2xx statuses, unparseable replies and thrown errors to an answer that carries
 * only an error.
 */
package com.oblafen.streamforge.ai

import com.oblafen.streamforge.player.PlayerFrameContext
import com.oblafen.streamforge.player.SubtitleTranscriptContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.trim

private const val PLAYER_AI_ENDPOINT = "https://player-ai.example/player-assistant"

class PlayerAiClient {

    suspend fun ask(
        question: String,
        mediaTitle: String,
        mediaType: String,
        mediaDescription: String?,
        episodeTitle: String?,
        season: Int?,
        episode: Int?,
        episodeOverview: String?,
        positionMs: Long,
        durationMs: Long,
        spoilerSafe: Boolean,
        allowActorId: Boolean,
        castNames: List<String>,
        transcript: SubtitleTranscriptContext,
        frame: PlayerFrameContext,
        frames: List<PlayerFrameContext> = emptyList()
    ): PlayerAiAnswer = withContext(Dispatchers.IO) {
        // The single frame is used only when frames is empty. Unusable frames are dropped before
        // the cap of two, so with three frames where the first is unavailable, the second and
        // third are sent.
        val candidates = frames.ifEmpty { listOf(frame) }
            .filter { it.available && it.base64.isNotBlank() }
            .take(2)
        val primary = postAsk(
            question, mediaTitle, mediaType, mediaDescription, episodeTitle, season, episode,
            episodeOverview, positionMs, durationMs, spoilerSafe, allowActorId, castNames,
            transcript, candidates
        )
        // A frameless retry can only differ from the first request when frames were sent, so a
        // failure with no candidates returns at once.
        if (primary.error == null || candidates.isEmpty()) return@withContext primary

        // Retry once without frames, keeping the first error if the retry also fails.
        val retry = postAsk(
            question, mediaTitle, mediaType, mediaDescription, episodeTitle, season, episode,
            episodeOverview, positionMs, durationMs, spoilerSafe, allowActorId, castNames,
            transcript, emptyList()
        )
        if (retry.error == null) retry else primary
    }

    private fun postAsk(
        question: String,
        mediaTitle: String,
        mediaType: String,
        mediaDescription: String?,
        episodeTitle: String?,
        season: Int?,
        episode: Int?,
        episodeOverview: String?,
        positionMs: Long,
        durationMs: Long,
        spoilerSafe: Boolean,
        allowActorId: Boolean,
        castNames: List<String>,
        transcript: SubtitleTranscriptContext,
        frames: List<PlayerFrameContext>
    ): PlayerAiAnswer {
        return try {
            // The first frame fills the top-level frame fields, and the "frames" array below
            // carries every passed frame. An empty list falls back to a default-constructed
            // PlayerFrameContext.
            val frame = frames.firstOrNull() ?: PlayerFrameContext()
            
            // Oversized text is cut with take rather than rejected. org.json's put removes the key
            // when the value is null, so absent optional fields are left out of the body.
            val requestBody = JSONObject()
                .put("question", question.trim())
                .put("mediaTitle", mediaTitle.take(180))
                .put("mediaType", mediaType)
                .put("mediaDescription", mediaDescription?.take(1500))
                .put("episodeTitle", episodeTitle?.take(180))
                .put("season", season)
                .put("episode", episode)
                .put("episodeOverview", episodeOverview?.take(1500))
                .put("positionMs", positionMs.coerceAtLeast(0L))
                .put("durationMs", durationMs.coerceAtLeast(0L))
                .put("spoilerSafe", spoilerSafe)
                .put("allowActorId", allowActorId)
                .put("castNames", JSONArray().apply {
                    // Blank names are dropped before the cap of 16, so blanks never use up a slot;
                    // each kept name is cut to 80 characters.
                    castNames.filter { it.isNotBlank() }.take(16).forEach { put(it.take(80)) }
                })
                .put("transcriptAvailable", transcript.available)
                .put("transcriptLanguage", transcript.language)
                .put("transcriptThroughMs", transcript.throughMs)
                .put("transcript", transcript.text.take(40_000))
                .put("transcriptNote", transcript.note)
                .put("currentCue", transcript.currentCue.take(500))
                .put("frameAvailable", frame.available && frame.base64.isNotBlank())
                .put("frameMimeType", frame.mimeType)
                .put("frameBase64", frame.base64.take(450_000))
                .put("frames", JSONArray().apply {
                    // Each image here is capped at 400,000 characters, while frameBase64 above
                    // allows 450,000, so the first frame goes out twice under different limits.
                    frames.take(2).forEach { candidate ->
                        put(JSONObject()
                            .put("mimeType", candidate.mimeType)
                            .put("base64", candidate.base64.take(400_000)))
                    }
                })

            val connection = (URL(PLAYER_AI_ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Both timeouts are in milliseconds: 12 seconds to connect and 45 seconds to read.
                connectTimeout = 12_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            try {
                // use closes the output stream before responseCode is read.
                connection.outputStream.use { stream ->
                    stream.write(requestBody.toString().toByteArray(Charsets.UTF_8))
                }

                val statusCode = connection.responseCode
                // HttpURLConnection serves non-2xx bodies through errorStream, which can be null;
                // in that case the chain yields an empty string.
                val responseBody = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()

                if (statusCode !in 200..299) {
                    // The error body may be empty or not JSON, so parsing is guarded. A blank or
                    // missing message falls back to the status text, e.g. "Player AI request
                    // failed (503)".
                    val errorMessage = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                    return PlayerAiAnswer(error = errorMessage?.takeIf { it.isNotBlank() } ?: "Player AI request failed ($statusCode)")
                }

                // A 2xx body that is not valid JSON throws here, and the outer catch turns it into
                // an error answer.
                val response = JSONObject(responseBody)
                // Confidence defaults to 0 and is clamped to 0..100. A 2xx reply can still carry a
                // non-blank error field.
                PlayerAiAnswer(
                    response.optString("answer").trim(),
                    "",
                    response.optInt("confidence", 0).coerceIn(0, 100),
                    response.optString("error").takeIf { it.isNotBlank() }
                )
            } finally {
                // Runs even when the non-2xx branch returns early.
                connection.disconnect()
            }
        } catch (error: Throwable) {
            // Any Throwable is caught, including failures while building the request; a null
            // message falls back to fixed text.
            PlayerAiAnswer(error = error.message ?: "Unable to reach player AI")
        }
    }
}
