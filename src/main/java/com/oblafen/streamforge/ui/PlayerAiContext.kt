package com.oblafen.streamforge.ui

import com.oblafen.streamforge.ai.PlayerAiClient
import com.oblafen.streamforge.player.MpvSurfaceView
import com.oblafen.streamforge.player.PlayerFrameContext
import com.oblafen.streamforge.player.SubtitleFileStore
import com.oblafen.streamforge.player.SubtitleSelection
import com.oblafen.streamforge.player.SubtitleTranscriptContext
import com.oblafen.streamforge.stremio.StremioSubtitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/*
 * The player's scene question (askPlayerAi) in the shape it builds: the moment asked about, the subtitles up to
 * it and the title's text, sent through PlayerAiClient to the player-ai host.
 */

/** Where in the title the question is asked, the subtitle file read up to there, and "safe" or "strict". */
internal data class PlayerAiTimelineAnchor(val anchorMs: Long, val subtitleFile: String?, val spoilerMode: String)

/** What the assistant is told about the title, the episode and the moment. */
internal data class PlayerAiContext(
    val title: String,
    val type: String?,
    val description: String?,
    val episodeTitle: String?,
    val cast: List<String>,
    val revealed: List<String>,
    val nearbySubtitles: List<String>,
    val timeline: PlayerAiTimelineAnchor,
    val botId: String?,
    val botName: String,
)

/** The subtitle track the question reads (the chosen one), and the title's tracks. */
internal data class PlayerAiSubtitleSelection(val selected: StremioSubtitle?, val available: List<StremioSubtitle>)

/** One subtitle file as read for the assistant: its cues up to the moment asked about. */
internal data class PlayerAiSubtitleFile(val url: String, val language: String, val rawBody: String)

internal data class PlayerAiGeneratedSubtitleResult(
    val subtitles: List<PlayerAiSubtitleFile>,
    val fingerprint: String?,
    val error: String? = null,
)

/** The moment sent: the live position when the player still has one, and how far an answer may reveal. */
internal data class PlayerAiSentAnchor(val anchorMs: Long, val durationMs: Long, val spoilerFence: Long, val moved: Boolean)

/** The moment asked about, kept inside the title's length. */
internal fun playerAiAnchorMs(positionMs: Long, durationMs: Long): Long =
    if (durationMs > 0L) positionMs.coerceIn(0L, durationMs) else positionMs.coerceAtLeast(0L)

/** The track on screen: the chosen url, else the chosen language's best track; none while subtitles are off. */
internal fun playerAiSubtitleSelection(subtitles: List<StremioSubtitle>, selectedUrl: String?, selectedLanguage: String?): PlayerAiSubtitleSelection {
    val selected = subtitles.firstOrNull { it.url == selectedUrl }
        ?: selectedLanguage?.takeIf { selectedUrl != null && it.isNotBlank() }?.let { SubtitleSelection.pickForLanguage(subtitles, it) }
    return PlayerAiSubtitleSelection(selected, subtitles)
}

/** The spoiler switch: on, answers keep to what was shown up to the moment asked about. */
internal fun spoilerSafeConversationAllowed(spoilerSafe: Boolean): Boolean = spoilerSafe

/** An answer is bound to the moment only in spoiler-safe mode and once there is a moment to bind it to. */
internal fun spoilerAnswerIsTimeBound(safeAllowed: Boolean, spoilerFenceMs: Long): Boolean = safeAllowed && spoilerFenceMs > 0L

/** Reads the chosen track's cues up to the moment; no track gives no subtitles. */
internal suspend fun fetchSafeSubtitleContext(anchorMs: Long, selection: PlayerAiSubtitleSelection): PlayerAiGeneratedSubtitleResult =
    readSubtitleContext(anchorMs, selection.selected)

/**
 * Scene Ask AI+: the context is made even with subtitles off, from the title's track in [targetLanguage], up to
 * the position the player's surface shows now.
 */
internal suspend fun generateSafeSubtitleContext(
    anchorMs: Long,
    selection: PlayerAiSubtitleSelection,
    playerSurfaceView: MpvSurfaceView?,
    targetLanguage: String,
): PlayerAiGeneratedSubtitleResult {
    val track = selection.selected
        ?: SubtitleSelection.pickForLanguage(selection.available, targetLanguage)
        ?: SubtitleSelection.pickPreferred(selection.available, listOf(targetLanguage))
    return readSubtitleContext(playerSurfaceView?.currentPositionMs()?.takeIf { it > 0L } ?: anchorMs, track)
}

private suspend fun readSubtitleContext(anchorMs: Long, track: StremioSubtitle?): PlayerAiGeneratedSubtitleResult {
    track ?: return PlayerAiGeneratedSubtitleResult(emptyList(), null, "No subtitles are on, so the answer uses the title's text.")
    return withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(track.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            val bytes = try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }
            val text = SubtitleFileStore.decodeToUtf8(SubtitleFileStore.inflateIfNeeded(bytes), track.language)
            val upToAnchor = subtitleCues(text).filter { it.startMs <= anchorMs }.joinToString("\n\n") { it.block }
            PlayerAiGeneratedSubtitleResult(
                subtitles = listOf(PlayerAiSubtitleFile(track.url, track.language, upToAnchor)),
                fingerprint = Integer.toHexString(text.hashCode()),
            )
        }.getOrElse { PlayerAiGeneratedSubtitleResult(emptyList(), null, "Subtitles could not be read: ${it.message}") }
    }
}

/** One SRT or WebVTT cue: its times and its whole block as written. */
internal data class PlayerAiCue(val startMs: Long, val endMs: Long, val text: String, val block: String)

private val cueTime = Regex("(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})")

internal fun subtitleCues(text: String): List<PlayerAiCue> = text.replace("\r", "").split(Regex("\n\\s*\n")).mapNotNull { block ->
    val lines = block.trim().lines()
    val at = lines.indexOfFirst { cueTime.containsMatchIn(it) }
    if (at < 0) return@mapNotNull null
    val g = cueTime.find(lines[at])!!.groupValues.map { it.toLongOrNull() ?: 0L }
    PlayerAiCue((g[1] * 3600 + g[2] * 60 + g[3]) * 1000 + g[4], (g[5] * 3600 + g[6] * 60 + g[7]) * 1000 + g[8], lines.drop(at + 1).joinToString(" "), block.trim())
}

/** Rebuilds the moment from the player's live position, which may have moved while the subtitles were read. */
internal fun playbackStageSentAnchor(
    capturedPositionMs: Long,
    capturedDurationMs: Long,
    finalPositionMs: Long?,
    finalDurationMs: Long?,
): PlayerAiSentAnchor {
    val duration = finalDurationMs?.takeIf { it > 0L } ?: capturedDurationMs
    val anchor = playerAiAnchorMs(finalPositionMs?.takeIf { it > 0L } ?: capturedPositionMs, duration)
    return PlayerAiSentAnchor(anchor, duration, spoilerFence = anchor, moved = kotlin.math.abs(anchor - capturedPositionMs) >= 1_000L)
}

internal fun sentAnchorContextNote(sent: PlayerAiSentAnchor): String =
    "Asked at ${formatPlaybackTime(sent.anchorMs)}" + if (sent.moved) " (playback moved while asking)" else ""

/** The failure with its causes, for the answer panel. */
internal fun Throwable.fullAssistantErrorMessage(): String =
    generateSequence(this) { it.cause }.mapNotNull { it.message?.takeIf(String::isNotBlank) }.distinct().joinToString(": ")
        .ifBlank { javaClass.simpleName }

/** An error shown as the notice: a blank message becomes [rawCauseNotice]. */
internal fun mapAiNotices(errorMessage: String?, rawCauseNotice: String): String? =
    errorMessage?.let { it.ifBlank { rawCauseNotice } }

/** Asks the player assistant (PlayerAiClient) about the moment; the answer, or the assistant's error. */
internal suspend fun askHubAiExplain(
    client: PlayerAiClient,
    context: PlayerAiContext,
    question: String,
    history: List<Pair<String, String>>,
    timeBoundAnswer: Boolean,
): Result<String> = runCatching {
    val anchor = context.timeline.anchorMs
    val file = context.timeline.subtitleFile
    val cues = file?.let(::subtitleCues).orEmpty()
    val answer = client.ask(
        question = question,
        mediaTitle = context.title,
        mediaType = context.type ?: "movie",
        mediaDescription = context.description,
        episodeTitle = context.episodeTitle,
        season = null,
        episode = null,
        episodeOverview = null,
        positionMs = anchor,
        durationMs = 0L,
        spoilerSafe = timeBoundAnswer,
        allowActorId = context.cast.isNotEmpty(),
        castNames = context.cast,
        transcript = SubtitleTranscriptContext(
            text = file.orEmpty(),
            available = !file.isNullOrBlank(),
            throughMs = anchor,
            currentCue = cues.lastOrNull { it.startMs <= anchor && anchor <= it.endMs }?.text.orEmpty(),
        ),
        frame = PlayerFrameContext(),
    )
    answer.error?.let { error(it) }
    answer.answer
}
