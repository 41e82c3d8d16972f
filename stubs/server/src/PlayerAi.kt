// Replacement server (stand-in for the app's hosts), not app code: player-ai.example. This is a replacement,
// NOT an AI: it composes an answer from what the app sends (the current subtitle cue, the transcript up to
// the playback position, episode and title text, cast names) by matching the question's words against those
// lines, and reports as confidence how much of the question the chosen lines cover.
// POST /recommendations (AiRecommendationClient) is a replacement too, not an AI: it ranks the catalogue the
// app sends together with this server's own catalogue by the prompt's words (name, genres, description) and by
// the genres of the titles the profile liked, saved, watched or rated, leaving out what it has seen or dismissed.
package stubserver

object PlayerAi {
    private val stop = setOf("the", "a", "an", "is", "are", "was", "were", "what", "who", "why", "how", "did", "does", "do", "this", "that",
        "in", "on", "of", "to", "and", "it", "he", "she", "they", "his", "her", "their", "scene", "just", "happened", "happening", "say", "said")

    fun handle(c: Call): Reply {
        if (c.route("POST", "recommendations")) return recommendations(c)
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

    private fun recommendations(c: Call): Reply {
        val b = c.body
        val prompt = b.str("prompt")
        val words = Regex("[\\p{L}\\p{N}']+").findAll(prompt.lowercase()).map { it.value }
            .filter { it !in stop && it.length > 2 && !it.all(Char::isDigit) }
            .filter { it !in setOf("movie", "movies", "series", "show", "shows", "something", "want", "watch", "like", "recommend", "from", "with", "about", "for", "some", "good", "best", "any") }.toSet()
        val type = b.str("type").ifEmpty { "any" }
        val yearFrom = b.int("yearFrom"); val yearTo = b.int("yearTo")
        val key = { m: Map<*, *> -> m.str("type") + ":" + m.str("id") }
        val candidates = (b.objs("catalog") + c.st.catalog.metas).distinctBy(key)
        val genresOf = { id: String -> candidates.firstOrNull { it.str("id") == id }?.list("genres").orEmpty().map { it.toString() } }
        val ratings = b.map("ratings").orEmpty()
        // Taste: the genres of titles the profile saved, liked, watched or rated 6 and up, and what to leave out.
        val taste = (b.objs("favorites") + b.objs("liked") + b.objs("history")).map { it.str("id") } +
            ratings.filter { (k, v) -> (v as? Number)?.toInt() ?: 0 >= 6 }.map { it.key.toString().substringAfter(':') }
        val tasteGenres = taste.flatMap(genresOf).groupingBy { it }.eachCount()
        val seen = (b.objs("favorites") + b.objs("liked") + b.objs("history") + b.objs("dismissed")).map { it.str("id") }.toSet() +
            ratings.keys.map { it.toString().substringAfter(':') }
        if (words.isEmpty() && tasteGenres.isEmpty()) fail(400, "Tell me what you'd like to watch, or save a few titles first")
        val year = { m: Map<*, *> -> Regex("(19|20)\\d{2}").find(m.str("year").ifEmpty { m.str("releaseInfo") })?.value?.toInt() }
        val ranked = candidates.asSequence()
            .filter { type == "any" || it.str("type") == type }
            .filter { m -> year(m)?.let { y -> (yearFrom == null || y >= yearFrom) && (yearTo == null || y <= yearTo) } ?: (yearFrom == null) }
            .filter { it.str("id") !in seen }
            .map { m ->
                val genres = m.list("genres").map { it.toString() }
                val text = (m.str("name") + " " + genres.joinToString(" ") + " " + m.str("description")).lowercase()
                val hits = words.filter { text.contains(it) }
                val shared = genres.filter { it in tasteGenres }
                Triple(m, hits, shared)
            }
            .filter { (_, hits, shared) -> if (words.isNotEmpty()) hits.isNotEmpty() else shared.isNotEmpty() }
            .sortedWith(compareByDescending<Triple<Map<*, *>, List<String>, List<String>>> { it.second.size }
                .thenByDescending { t -> t.third.sumOf { tasteGenres[it] ?: 0 } })
            .take(12).toList()
        val picks = ranked.map { (m, hits, shared) ->
            val reason = listOfNotNull(
                hits.takeIf { it.isNotEmpty() }?.let { "Its ${if (hits.any { h -> m.str("name").lowercase().contains(h) }) "title and " else ""}story match ${it.joinToString(", ") { w -> "\"$w\"" }}" },
                shared.takeIf { it.isNotEmpty() }?.let { "it shares ${it.joinToString(" and ")} with titles you keep coming back to" },
            ).joinToString("; ").replaceFirstChar { it.uppercase() } + "."
            val confidence = if (words.isNotEmpty()) 40 + 50 * hits.size / words.size else (30 + 15 * shared.size).coerceAtMost(80)
            obj("id" to m.str("id"), "title" to m.str("name"), "year" to year(m)?.toString(), "type" to m.str("type"),
                "reason" to reason, "confidence" to confidence.coerceAtMost(95))
        }
        val answer = when {
            picks.isEmpty() -> "Nothing in the catalogue matches that${if (prompt.isNotBlank()) ": \"$prompt\"" else ""}."
            prompt.isBlank() -> "Picked for you from what you watch and save."
            else -> "Here ${if (picks.size == 1) "is 1 title" else "are ${picks.size} titles"} for \"$prompt\"."
        }
        return json(obj("answer" to answer, "intent" to "recommendation", "picks" to picks))
    }
}
