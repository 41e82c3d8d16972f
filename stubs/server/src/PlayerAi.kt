// Replacement server (stand-in for the app's hosts), not app code: player-ai.example. This is a replacement,
// NOT an AI: it composes an answer from what the app sends (the current subtitle cue, the transcript up to
// the playback position, episode and title text, cast names) by matching the question's words against those
// lines, and reports as confidence how much of the question the chosen lines cover.
package stubserver

object PlayerAi {
    private val stop = setOf("the", "a", "an", "is", "are", "was", "were", "what", "who", "why", "how", "did", "does", "do", "this", "that",
        "in", "on", "of", "to", "and", "it", "he", "she", "they", "his", "her", "their", "scene", "just", "happened", "happening", "say", "said")

    fun handle(c: Call): Reply {
        if (!c.route("POST", "player-assistant")) fail(404, "Not found")
        val b = c.body
        val question = b.str("question").ifEmpty { fail(400, "Ask a question") }
        val words = Regex("[\\p{L}\\p{N}']+").findAll(question.lowercase()).map { it.value }.filter { it !in stop && it.length > 1 }.toSet()
        val cue = b.str("currentCue")
        // Transcript lines as sent (SRT/VTT text or plain lines); timing lines and numbers are dropped.
        val transcript = b.str("transcript").lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.contains("-->") && !it.matches(Regex("\\d+")) && it != "WEBVTT" }
        val context = listOfNotNull(b.strOrNull("episodeOverview"), b.strOrNull("mediaDescription"))
            .flatMap { it.split(Regex("(?<=[.!?])\\s+")) }
        fun score(line: String) = words.count { line.lowercase().contains(it) }
        val cast = b.list("castNames").map { it.toString() }
        val asksWho = Regex("\\bwho\\b", RegexOption.IGNORE_CASE).containsMatchIn(question)
        val parts = mutableListOf<String>()
        var covered = 0
        if (cue.isNotBlank() && (words.isEmpty() || score(cue) > 0 || Regex("(?i)what did|what was said|said").containsMatchIn(question))) {
            parts += "The line on screen is: \"$cue\""; covered = maxOf(covered, score(cue))
        }
        val best = (transcript.takeLast(200) + context).map { it to score(it) }.filter { it.second > 0 }.sortedByDescending { it.second }.take(2)
        best.forEach { (line, s) -> if (!parts.any { it.contains(line) }) { parts += "Earlier: \"$line\""; covered = maxOf(covered, s) } }
        if (asksWho && b.bool("allowActorId") == true) {
            val named = cast.filter { name -> (listOf(cue) + best.map { it.first }).any { line -> name.split(' ').any { it.length > 2 && line.contains(it) } } }
            if (named.isNotEmpty()) parts += "Named in these lines: ${named.joinToString(", ")}."
            else if (cast.isNotEmpty()) parts += "The credited cast is ${cast.take(4).joinToString(", ")}."
        }
        val where = listOfNotNull(b.strOrNull("mediaTitle"), b.int("season")?.let { s -> "S${s}E${b.int("episode") ?: 0}" }, b.strOrNull("episodeTitle")).joinToString(" · ")
        if (parts.isEmpty()) {
            val summary = context.firstOrNull()
            parts += if (summary != null) "Nothing in the subtitles so far answers that. From the ${if (b.strOrNull("episodeOverview") != null) "episode" else "title"} description: $summary"
                else "Nothing sent so far answers that."
        }
        val minutes = (b.long("positionMs") ?: 0L) / 60_000
        val answer = (if (where.isNotEmpty()) "$where, at $minutes min: " else "") + parts.joinToString(" ")
        val confidence = when {
            words.isEmpty() -> if (cue.isNotBlank()) 40 else 10
            covered == 0 -> if (context.isNotEmpty()) 20 else 5
            else -> (30 + 60 * covered / words.size).coerceAtMost(90)
        }
        return json(obj("answer" to answer, "confidence" to confidence))
    }
}
