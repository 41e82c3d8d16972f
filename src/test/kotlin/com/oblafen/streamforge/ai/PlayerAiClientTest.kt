/*
 * Tests PlayerAiClient's question answering against the replacement server. The ask helper fills
 * every context field with fixed media details and a one-cue SRT transcript. Each test then varies
 * only the question and the frame.
 */
package com.oblafen.streamforge.ai

import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.player.PlayerFrameContext
import com.oblafen.streamforge.player.SubtitleTranscriptContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class PlayerAiClientTest {
    @Before
    fun setUp() = StubServer.ensureStarted()

    /**
     * A position of 120000 ms in a duration of 3600000 ms is two minutes into an hour.
     * Spoiler-safe mode is on and actor identification is off.
     */
    private fun ask(question: String, frame: PlayerFrameContext = PlayerFrameContext()) = runBlocking {
        PlayerAiClient().ask(
            question = question, mediaTitle = "Harbor Lights", mediaType = "movie",
            mediaDescription = "A keeper searches the harbor for a missing boat.", episodeTitle = null,
            season = null, episode = null, episodeOverview = null, positionMs = 120_000, durationMs = 3_600_000,
            spoilerSafe = true, allowActorId = false, castNames = listOf("Mara Quill"),
            transcript = SubtitleTranscriptContext(
                text = "1\n00:00:01,000 --> 00:00:04,000\nThe lighthouse keeper lost her lantern.\n",
                available = true, currentCue = "Where is the lantern?",
            ),
            frame = frame,
        )
    }

    @Test
    fun answersFromTheSentSubtitles() {
        val answer = ask("Where is the lantern?")
        assertNull(answer.error)
        // The answer must contain both the current cue and text from the transcript, which shows
        // both reached the server. The answer itself is the failure message.
        assertTrue(answer.answer, answer.answer.contains("Where is the lantern?") && answer.answer.contains("lighthouse keeper"))
        assertTrue(answer.confidence > 20)
    }

    @Test
    fun aRefusedQuestionReturnsTheServerErrorEvenAfterTheFramelessRetry() {
        // A blank question is sent with a frame attached. The server's refusal text must still
        // come back as the error, with an empty answer.
        val answer = ask("   ", PlayerFrameContext(base64 = "AAAA", available = true))
        assertEquals("Ask a question", answer.error)
        assertEquals("", answer.answer)
    }
}
