/*
 * Sends one spoiler-aware question about the current playback moment to the AI client and writes
 * the outcome into caller-owned Compose state. The question, position, subtitle choice and spoiler
 * switch are captured synchronously. A coroutine in the given scope then resolves subtitle
 * context, re-reads the position from the surface view, and asks through askHubAiExplain. The
 * loading flag is set before launch and cleared after the answer, error and note are stored.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.ai.PlayerAiClient
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.player.MpvSurfaceView
import com.oblafen.streamforge.stremio.StremioSubtitle
import com.oblafen.streamforge.stremio.StremioVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun askPlayerAi(
    player: MpvController,
    isCasting: Boolean,
    positionMs: Long,
    durationMs: Long,
    subtitles: List<StremioSubtitle>,
    playerAiScope: CoroutineScope,
    playerAiQuestion: MutableState<String>,
    playerAiLoading: MutableState<Boolean>,
    selectedSubtitleUrl: MutableState<String?>,
    selectedLanguage: MutableState<String>,
    playerAiError: MutableState<String?>,
    playerAiAnswer: MutableState<String?>,
    playerAiContextNote: MutableState<String?>,
    sceneAskAiPlus: Boolean,
    playerAiClient: PlayerAiClient,
    mediaTitle: String,
    mediaType: String?,
    mediaDescription: String?,
    currentEpisode: StremioVideo?,
    mediaCast: List<String>,
    playerSurfaceView: MutableState<MpvSurfaceView?>,
    playerAiSpoilerSafe: MutableState<Boolean>,
) {
    // A second tap while loading, a blank question or an active cast returns immediately without
    // touching any state.
    if (isCasting || playerAiQuestion.value.isBlank() || playerAiLoading.value) return
    // The trimmed question is captured now, so edits to the field during the request do not change
    // what is sent.
    val questionSnapshot = playerAiQuestion.value.trim()
    // This anchor comes from the tap-time position and drives the subtitle lookup below.
    val anchor = playerAiAnchorMs(positionMs, durationMs)
    val subtitleSelection = playerAiSubtitleSelection(subtitles, selectedSubtitleUrl.value, selectedLanguage.value)
    // The mode is fixed at tap time. It is "safe" only when spoilerSafeConversationAllowed returns
    // true for the switch value, and "strict" otherwise.
    val spoilerMode = if (spoilerSafeConversationAllowed(playerAiSpoilerSafe.value)) "safe" else "strict"
    // Earlier output is cleared before the loading flag goes up, so an old answer or error is not
    // shown beside the new request.
    playerAiAnswer.value = null
    playerAiError.value = null
    playerAiContextNote.value = null
    playerAiLoading.value = true
    playerAiScope.launch {
        // Strict mode only fetches subtitles and attaches a notice. Safe mode with sceneAskAiPlus
        // generates English context using the surface view. Plain safe mode just fetches.
        val subtitleResult = if (spoilerMode == "strict") {
            val safe = fetchSafeSubtitleContext(anchor, subtitleSelection)
            PlayerAiGeneratedSubtitleResult(
                subtitles = safe.subtitles,
                fingerprint = safe.fingerprint,
                error = "Spoiler-strict answers use EPG and metadata only, so subtitles were not processed.",
            )
        } else if (sceneAskAiPlus) {
            generateSafeSubtitleContext(
                anchorMs = anchor,
                selection = subtitleSelection,
                playerSurfaceView = playerSurfaceView.value,
                targetLanguage = "English",
            )
        } else {
            fetchSafeSubtitleContext(anchor, subtitleSelection)
        }
        // The anchor may have moved while we waited: rebuild from the current frame,
        // keeping the question and the subtitles just resolved.
        val surfaceView = playerSurfaceView.value
        val finalPosition = surfaceView?.currentPositionMs()
        val finalDuration = surfaceView?.currentDurationMs()
        // If the surface view is gone, both final values are null and only the captured pair is
        // available. The result supplies both the anchor that is sent and the spoiler fence.
        val sent = playbackStageSentAnchor(
            capturedPositionMs = positionMs,
            capturedDurationMs = durationMs,
            finalPositionMs = finalPosition,
            finalDurationMs = finalDuration,
        )
        // On failure the message goes to playerAiError and the answer becomes null. The captured
        // spoilerMode is used here too, so later switch changes don't affect this request.
        playerAiAnswer.value = askHubAiExplain(
            client = playerAiClient,
            context = PlayerAiContext(
                title = mediaTitle,
                type = mediaType,
                description = mediaDescription,
                episodeTitle = currentEpisode?.displayTitle,
                cast = mediaCast,
                revealed = emptyList(),
                nearbySubtitles = emptyList(),
                timeline = PlayerAiTimelineAnchor(
                    anchorMs = sent.anchorMs,
                    subtitleFile = subtitleResult.subtitles.firstOrNull()?.rawBody,
                    spoilerMode = spoilerMode,
                ),
                botId = currentEpisode?.id,
                botName = currentEpisode?.displayTitle ?: mediaTitle,
            ),
            question = questionSnapshot,
            history = emptyList(), // sheet mode: one turn
            // Time-bound only in spoiler-safe mode.
            timeBoundAnswer = spoilerAnswerIsTimeBound(
                spoilerMode == "safe",
                sent.spoilerFence,
            ),
        ).getOrElse {
            // A failed call stores the full error message and leaves the answer null.
            playerAiError.value = it.fullAssistantErrorMessage()
            null
        }
        // This runs on success too, when the error is null; "Ask AI request failed" is passed as
        // the raw-cause notice.
        playerAiError.value = mapAiNotices(
            errorMessage = playerAiError.value,
            rawCauseNotice = "Ask AI request failed",
        )
        // The note describes the anchor actually sent, which can differ from the tap-time
        // position.
        playerAiContextNote.value = sentAnchorContextNote(sent)
        // Lowering the flag last means the guard at the top blocks new requests until all results
        // are written.
        playerAiLoading.value = false
    }
}
